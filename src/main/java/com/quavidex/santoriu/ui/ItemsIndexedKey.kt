/*
 * Adapts an index-and-item key lambda to an index-only one by looking up items[index] and passing
 * both on.
 */
package com.quavidex.santoriu.ui

internal class ItemsIndexedKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key.invoke(
            index,
            items[index],
        )
}
