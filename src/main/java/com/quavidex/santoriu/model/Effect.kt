package com.quavidex.santoriu.model

import kotlinx.serialization.Serializable

/** A battle effect; styles and variants are alternative looks, each applied by its own script. */
@Serializable
data class Effect(
    val id: String = "",
    val name: String = "",
    val image: String = "",
    val script: String = "",
    val featured: Boolean = false,
    val enabled: Boolean = true,
    val styles: List<EffectStyle> = emptyList(),
    val variants: List<EffectStyle> = emptyList()
)

@Serializable
data class EffectStyle(val id: String = "", val name: String = "", val image: String = "", val script: String = "")

enum class EffectCategory { RECALL, ELIMINATION, EMOTE, TRAIL }

data class EffectItem(val category: EffectCategory, val effect: Effect)
