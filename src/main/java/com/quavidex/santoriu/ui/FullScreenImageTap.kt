/*
 * Runs onClose on every detected tap within the pointer input area this is attached to.
 */
package com.quavidex.santoriu.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectFullScreenTap(onClose: () -> Unit) =
    detectTapGestures { onClose() }
