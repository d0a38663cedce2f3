package com.quavidex.santoriu

import com.quavidex.santoriu.model.EffectsCatalog

/**
 * Load status of the effects catalog: still loading, loaded, or failed
 * with an error message.
 */
sealed interface EffectsState {
    data object Loading : EffectsState
    data class Loaded(val catalog: EffectsCatalog) : EffectsState
    /**
     * Holds only a message string, not the underlying exception.
     */
    data class Error(val message: String) : EffectsState
}
