/*
 * Adapts an item-based content type lambda to an index-based one by looking up items[index].
 */
package com.quavidex.santoriu.ui

internal class GridItemsContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType.invoke(
            items[index],
        )
}
