/*
 * Turns a per-item key function into an index lookup over items.
 */
package com.quavidex.santoriu.ui

internal class HeroBrowserKeyAt(private val key: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
