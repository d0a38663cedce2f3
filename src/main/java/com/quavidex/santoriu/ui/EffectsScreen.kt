package com.quavidex.santoriu.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quavidex.santoriu.UiState
import com.quavidex.santoriu.model.EffectItem

@Composable
fun EffectsScreen(state: UiState, onApplyEffect: (EffectItem) -> Unit, onRetry: () -> Unit, modifier: Modifier = Modifier) { }
