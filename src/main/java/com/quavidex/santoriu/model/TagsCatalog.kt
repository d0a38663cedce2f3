package com.quavidex.santoriu.model

import kotlinx.serialization.Serializable

// ============================================================
//  Tags Database Model
// ============================================================

@Serializable
data class TagsCatalog(
    val tag_database: List<TagEntry> = emptyList()
)
