/*
 * Moves the swipe offset by a drag delta at once, without animation, clamped to 0..220: 200 plus
 * 50 gives 220.
 */
package com.quavidex.santoriu.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun dragSwipeOffset(
    offsetX: Animatable<Float, AnimationVector1D>,
    delta: Float
) = offsetX.snapTo((offsetX.value + delta).coerceIn(0f, 220f))
