/*
 * Serializable record for one hero skin; the default values let decoding fill in any field missing
 * from the input.
 */
package com.quavidex.santoriu.model

import kotlinx.serialization.Serializable

@Serializable
data class HeroSkin(
    val id: String = "",
    val skin_name: String = "",
    val image: String = "",
    val script: String = "",
    val featured: Boolean = false,
    val enabled: Boolean = true
)
