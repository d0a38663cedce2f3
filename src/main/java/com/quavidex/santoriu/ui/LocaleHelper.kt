package com.quavidex.santoriu.ui

object LocaleHelper {
    fun set(code: String) { TODO() }
}
