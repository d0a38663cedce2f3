/*
 * Maps every item to null, matching the item-based content type shape.
 */
package com.quavidex.santoriu.ui

internal object GifGridNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
