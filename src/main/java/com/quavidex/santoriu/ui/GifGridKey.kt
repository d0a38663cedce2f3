/*
 * Turns an item-based key lambda into an index-based one by looking up the Gif at each index.
 */
package com.quavidex.santoriu.ui

import com.quavidex.santoriu.chat.Gif

internal class GifGridKey(
    private val key: (Any) -> Any,
    private val items: List<Gif>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
