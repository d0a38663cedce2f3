/*
 * Holds one empty composable lambda, created once so every use shares the same instance.
 */
package com.quavidex.santoriu.ui

import androidx.compose.runtime.Composable

object ComposableSingletonsSetupScreenKt {
    /** Empty composable content. */
    internal val emptyContent: @Composable () -> Unit = @Composable { }
}
