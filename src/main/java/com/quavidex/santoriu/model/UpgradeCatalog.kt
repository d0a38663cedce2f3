/*
 * Serializable holder of the skin_upgrades list, which decodes as empty when that key is absent.
 */
package com.quavidex.santoriu.model

import kotlinx.serialization.Serializable

@Serializable
data class UpgradeCatalog(val skin_upgrades: List<UpgradeBase> = emptyList())
