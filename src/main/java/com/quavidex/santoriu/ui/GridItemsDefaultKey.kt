/*
 * Key lambda that ignores its item and always returns null.
 */
package com.quavidex.santoriu.ui

internal object GridItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
