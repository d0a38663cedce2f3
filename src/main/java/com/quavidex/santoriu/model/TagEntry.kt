/*
 * Holds a tag's id, name and icon; omitted keys decode as empty strings.
 */
package com.quavidex.santoriu.model

import kotlinx.serialization.Serializable

@Serializable
data class TagEntry(
    val id: String = "",
    val name: String = "",
    val icon: String = ""
)
