/*
 * Applies pinch zoom and pan gestures to the shared scale and offset state of a full-screen image,
 * ignoring rotation.
 */
package com.quavidex.santoriu.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectFullScreenTransform(
    scale: MutableFloatState,
    offset: MutableState<Offset>
) = detectTransformGestures { _, pan, zoom, _ ->
    scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)
    // Panning only moves the image while it is zoomed in; at scale 1 the offset resets to zero.
    offset.value = if (scale.floatValue > 1f) offset.value + pan else Offset.Zero
}
