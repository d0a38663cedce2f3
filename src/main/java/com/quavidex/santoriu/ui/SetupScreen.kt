package com.quavidex.santoriu.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quavidex.santoriu.UiState

@Composable
fun SetupScreen(
    state: UiState,
    onSelectMode: (Int) -> Unit,
    onPickSafFolder: () -> Unit,
    onRequestShizuku: () -> Unit,
    onOpenShizuku: () -> Unit,
    onSelectLanguage: (String) -> Unit,
    modifier: Modifier = Modifier
) { }
