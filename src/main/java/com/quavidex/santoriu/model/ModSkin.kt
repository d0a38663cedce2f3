/*
 * Serializable data for one skin entry.
 */
package com.quavidex.santoriu.model

import kotlinx.serialization.Serializable

/**
 * Decoding needs only id and name; missing fields take defaults, such as enabled = true.
 */
@Serializable
data class ModSkin(
    val id: String,
    val name: String,
    val category: String = "",
    val series: String = "",
    val image: String = "",
    val script: String = "",
    val enabled: Boolean = true,
    val featured: Boolean = false,
    val tags: List<String> = emptyList()
)
