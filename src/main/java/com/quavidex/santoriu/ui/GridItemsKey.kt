/*
 * Adapts an item-based key lambda to an index-based one by looking up items[index].
 */
package com.quavidex.santoriu.ui

internal class GridItemsKey(
    private val key: (item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key.invoke(
            items[index],
        )
}
