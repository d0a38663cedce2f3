/*
 * Turns an item-based content type lambda into the index-based form by looking up each Gif by
 * index.
 */
package com.quavidex.santoriu.ui

import com.quavidex.santoriu.chat.Gif

internal class GifGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Gif>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
