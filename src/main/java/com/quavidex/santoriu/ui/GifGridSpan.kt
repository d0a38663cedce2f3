/*
 * Adapts an item-based span lambda to the index-based form that lazy grid span callbacks use. It
 * passes the span scope through unchanged and resolves each index to its Gif.
 */
package com.quavidex.santoriu.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.quavidex.santoriu.chat.Gif

internal class GifGridSpan(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Gif>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
