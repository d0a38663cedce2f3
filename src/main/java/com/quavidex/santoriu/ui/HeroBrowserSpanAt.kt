/*
 * Adapts a per-item span function to the index form, passing the grid's span scope through with
 * the item at that index.
 */
package com.quavidex.santoriu.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class HeroBrowserSpanAt(private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan, private val items: List<Any>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan = span(scope, items[index])
}
