package com.quavidex.santoriu

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.quavidex.santoriu.unlock.UnlockConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

data class UnlockUiState(
    val config: UnlockConfig? = null,
    val unlocked: Boolean = false,
    val reverifyNeeded: Boolean = false,
    val updateAvailable: Boolean = false,
    val updateForced: Boolean = false,
)

/** The download-to-unlock gate, its re-verification and the update notice. */
class UnlockViewModel(app: Application) : AndroidViewModel(app) {
    private val _ui = MutableStateFlow(UnlockUiState())
    val ui: StateFlow<UnlockUiState> = _ui.asStateFlow()
    fun refreshUpdateConfig() { TODO() }
    fun checkRelock() { TODO() }
    fun dismissUpdate() { TODO() }
}
