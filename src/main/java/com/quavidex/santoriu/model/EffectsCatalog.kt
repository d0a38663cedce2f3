package com.quavidex.santoriu.model

import kotlinx.serialization.Serializable

/**
 * Effektkatalog, nach Kategorie gruppiert.
 */
@Serializable
data class EffectsCatalog(
    val recall: List<Effect> = emptyList(),
    val trail: List<Effect> = emptyList(),
    val emote: List<Effect> = emptyList(),
    val elimination: List<Effect> = emptyList(),
)
