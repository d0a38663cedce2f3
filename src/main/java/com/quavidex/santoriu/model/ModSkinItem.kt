/*
 * Holds one skin entry as kotlinx-serializable data, with a default for every field.
 */
package com.quavidex.santoriu.model

import kotlinx.serialization.Serializable

/**
 * Because of these defaults, decoded input may omit any key.
 */
@Serializable
data class ModSkinItem(
    val id: String = "",
    val name: String = "",
    val category: String = "",
    val series: String = "",
    val image: String = "",
    val script: String = "",
    val enabled: Boolean = true,
    val featured: Boolean = false
)
