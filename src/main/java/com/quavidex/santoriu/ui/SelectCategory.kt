/*
 * Click callback that stores its fixed category index into the shared catIdxState.
 */
package com.quavidex.santoriu.ui

import androidx.compose.runtime.MutableState

internal class SelectCategory(
    private val index: Int,
    private val catIdxState: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        catIdxState.value = index
    }
}
