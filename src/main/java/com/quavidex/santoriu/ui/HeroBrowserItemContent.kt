/*
 * Draws one hero grid cell: it takes the hero at the index, sets its skin count by the active
 * filter, and on click stores that hero in openHeroState.
 */
package com.quavidex.santoriu.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.quavidex.santoriu.CatalogState
import com.quavidex.santoriu.model.Hero

@Composable
internal fun LazyGridItemScope.HeroBrowserItemContent(
    items: List<Hero>,
    index: Int,
    cat: CatalogState.Loaded,
    filterState: MutableState<SkinFilter>,
    openHeroState: MutableState<Hero?>,
) {
    val hero = items[index]
    // Reading the state through the delegate during composition makes a filter change recompose
    // this cell.
    val filter by filterState
    HeroPortraitCard(
        hero = hero,
        // Upgrade and mod filters count the hero's catalog entries, falling back to its own skins.
        skinCount =
            when (filter) {
                // The fallback applies only when the map has no entry, so an empty catalog list
                // counts 0 rather than the hero's skins.
                SkinFilter.UPGRADE -> (cat.upgradesByHero[hero.heroKey()] ?: hero.skins).size
                SkinFilter.MOD -> (cat.modsByHero[hero.heroKey()] ?: hero.skins).size
                else -> hero.skins.size
            },
        onClick = { openHeroState.value = hero },
    )
}
