/*
 * Serializable applied-skin record; no field has a default, so decoding needs every one.
 */
package com.quavidex.santoriu.model

import kotlinx.serialization.Serializable

@Serializable
data class InstalledSkin(val id: String, val name: String, val appliedFiles: List<String>, val backupId: String, val appliedAt: Long)
