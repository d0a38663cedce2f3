/*
 * Serializable wrapper whose modskins list decodes as empty when the key is absent.
 */
package com.quavidex.santoriu.model

import kotlinx.serialization.Serializable

@Serializable
data class ModSkinCatalog(
    val modskins: List<ModSkinItem> = emptyList()
)
