/*
 * Adapts an item-based span lambda to the index-based form a lazy grid asks for, forwarding the
 * grid's span scope unchanged.
 */
package com.quavidex.santoriu.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class GridItemsSpan(
    private val span: LazyGridItemSpanScope.(item: Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed as the receiver, so the span lambda can read values such as the line's
     * span count.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan =
        span.invoke(
            scope,
            items[index],
        )
}
