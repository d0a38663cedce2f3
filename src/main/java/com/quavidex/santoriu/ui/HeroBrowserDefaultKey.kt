package com.quavidex.santoriu.ui

// Default per-item value for the hero grid: items carry no value of their own.
internal object HeroBrowserDefaultKey : (Any) -> Any? {
    /**
     * A null result gives the item no key of its own.
     */
    override fun invoke(item: Any): Any? = null
}
