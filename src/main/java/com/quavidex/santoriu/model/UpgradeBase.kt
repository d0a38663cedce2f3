/*
 * Describes one serializable upgrade base record with its list of upgrade targets.
 */
package com.quavidex.santoriu.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes, and enabled defaults to
 * true.
 */
@Serializable
data class UpgradeBase(
    val id: String = "",
    val hero: String = "",
    val base_name: String = "",
    val base_image: String = "",
    val backup_script: String = "",
    val enabled: Boolean = true,
    val targets: List<UpgradeTarget> = emptyList()
)
