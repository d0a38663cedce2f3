package com.quavidex.santoriu.model

import kotlinx.serialization.Serializable

/** A hero of skins.json with its skins; missing keys decode to defaults. */
@Serializable
data class Hero(
    val name: String = "",
    val role: String = "",
    val image: String = "",
    val skins: List<HeroSkin> = emptyList()
) {
    /** Normalised name, the key that upgrades (UpgradeBase.hero) and mods (ModSkinItem.category) are grouped by. */
    fun heroKey(): String = name.trim().lowercase()
}
