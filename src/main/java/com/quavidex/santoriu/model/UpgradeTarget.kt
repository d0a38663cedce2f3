/*
 * Serializable record in which every field has a default, so a key missing from input decodes to
 * its default and enabled stays true.
 */
package com.quavidex.santoriu.model

import kotlinx.serialization.Serializable

@Serializable
data class UpgradeTarget(
    val id: String = "",
    val name: String = "",
    val image: String = "",
    val script: String = "",
    val type: String = "",
    val enabled: Boolean = true
)
