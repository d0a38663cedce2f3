package com.quavidex.santoriu.ui

/**
 * Index-based content type that is always null for every item.
 */
internal class ItemsIndexedContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    // The item is still read so an out-of-range index fails; no content type is reported.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
