package com.quavidex.santoriu.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quavidex.santoriu.EffectsState
import com.quavidex.santoriu.R
import com.quavidex.santoriu.UiState
import com.quavidex.santoriu.model.EffectCategory
import com.quavidex.santoriu.model.EffectItem
import com.quavidex.santoriu.model.EffectsCatalog
import com.quavidex.santoriu.model.itemsFor
import com.quavidex.santoriu.ui.theme.bg
import com.quavidex.santoriu.ui.theme.emerald
import com.quavidex.santoriu.ui.theme.textSecondary

@Composable
fun EffectsScreen(state: UiState, onApplyEffect: (EffectItem) -> Unit, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier) {
        ApplyProgress(state.step)
        when (val fx = state.effects) {
            EffectsState.Loading -> Centered { CircularProgressIndicator(color = emerald) }
            is EffectsState.Error -> LoadFailed(onRetry)
            is EffectsState.Loaded -> EffectsBrowser(fx.catalog, state.installedIds, onApplyEffect)
        }
    }
}

/** Category tabs, search and the list; an effect with styles or variants opens to them. */
@Composable
private fun EffectsBrowser(catalog: EffectsCatalog, installed: Set<String>, onApplyEffect: (EffectItem) -> Unit) {
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var query by rememberSaveable { mutableStateOf("") }
    var open by remember { mutableStateOf<EffectItem?>(null) }
    val opened = open
    if (opened != null) {
        BackHandler { open = null }
        return EffectDetail(opened, installed, onApplyEffect) { open = null }
    }
    ScrollableTabRow(tab, containerColor = bg, contentColor = emerald, edgePadding = 8.dp) {
        EffectCategory.entries.forEachIndexed { i, c ->
            Tab(tab == i, { tab = i }, text = { Text(c.name.lowercase().replaceFirstChar { it.uppercase() }) })
        }
    }
    SearchField(query, { query = it }, R.string.effects_search)
    val items = catalog.itemsFor(EffectCategory.entries[tab]).filter { it.effect.name.contains(query.trim(), ignoreCase = true) }
    if (items.isEmpty()) return Centered { Text(stringResource(R.string.no_effects), color = textSecondary) }
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(items) { item ->
            val e = item.effect
            if (e.styles.isEmpty() && e.variants.isEmpty()) ItemRow(e.image, e.name, e.featured, e.id in installed) { onApplyEffect(item) }
            else ItemRow(e.image, e.name, e.featured, false, R.string.effects_open) { open = item }
        }
    }
}

/** An effect's styles and variants; each applies as the effect carrying that look's script. */
@Composable
private fun EffectDetail(item: EffectItem, installed: Set<String>, onApply: (EffectItem) -> Unit, onBack: () -> Unit) {
    val e = item.effect
    DetailHeader(e.name, onBack)
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for ((title, looks) in listOf(R.string.effects_styles to e.styles, R.string.effects_variants to e.variants)) {
            if (looks.isEmpty()) continue
            item { Section(title) }
            items(looks) { s ->
                val look = item.copy(effect = e.copy(id = s.id.ifBlank { e.id + "_" + s.name.lowercase() }, name = "${e.name} ${s.name}",
                    image = s.image.ifBlank { e.image }, script = s.script, styles = emptyList(), variants = emptyList()))
                ItemRow(look.effect.image, s.name, false, look.effect.id in installed) { onApply(look) }
            }
        }
    }
}
