package com.quavidex.santoriu

import com.quavidex.santoriu.model.Hero
import com.quavidex.santoriu.model.ModSkinItem
import com.quavidex.santoriu.model.UpgradeBase

/**
 * Closed set of catalog states, so a when over Loading, Loaded and Error needs no else branch.
 */
sealed interface CatalogState {
    data object Loading : CatalogState

    /**
     * @param upgradesByHero Upgrades per hero id (empty map by default).
     * @param modsByHero Mods/skins per hero id (empty map by default).
     * @param tagIcons Icon per tag name (empty map by default).
     */
    data class Loaded(
        val heroes: List<Hero>,
        val upgradesByHero: Map<String, List<UpgradeBase>> = emptyMap(),
        val modsByHero: Map<String, List<ModSkinItem>> = emptyMap(),
        val tagIcons: Map<String, String> = emptyMap(),
    ) : CatalogState

    /**
     * Holds only message text, with no heroes or maps.
     */
    data class Error(val message: String) : CatalogState
}
