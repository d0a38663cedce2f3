/*
 * Animates the swipe offset back to zero with a spring of stiffness 400, suspending until the
 * animation ends or is cancelled.
 */
package com.quavidex.santoriu.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun resetSwipeOffset(offsetX: Animatable<Float, AnimationVector1D>) =
    offsetX.animateTo(0f, animationSpec = spring(stiffness = 400f))
