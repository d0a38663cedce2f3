package com.quavidex.santoriu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quavidex.santoriu.R
import com.quavidex.santoriu.UiState
import com.quavidex.santoriu.storage.ShizukuStatus
import com.quavidex.santoriu.ui.theme.emerald
import com.quavidex.santoriu.ui.theme.gold
import com.quavidex.santoriu.ui.theme.surface1
import com.quavidex.santoriu.ui.theme.surface2
import com.quavidex.santoriu.ui.theme.textPrimary
import com.quavidex.santoriu.ui.theme.textSecondary
import com.quavidex.santoriu.ui.theme.warnAmber
import java.util.Locale

private val modeTitles = listOf(R.string.mode_legacy_title, R.string.mode_saf_title, R.string.mode_shizuku_title)

/** The Setup tab: the guide, the access mode (0 legacy files, 1 SAF folder, 2 Shizuku) and its readiness, language. */
@Composable
fun SetupScreen(
    state: UiState,
    onSelectMode: (Int) -> Unit,
    onPickSafFolder: () -> Unit,
    onRequestShizuku: () -> Unit,
    onOpenShizuku: () -> Unit,
    onSelectLanguage: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // the guide's first step points to the access methods below it
        SetupCard {
            Text(stringResource(R.string.guide_title), color = textPrimary, fontWeight = FontWeight.SemiBold)
            listOf(R.string.guide_step1, R.string.guide_step2, R.string.guide_step3, R.string.guide_step4)
                .forEach { Text(stringResource(it), color = textSecondary, style = MaterialTheme.typography.bodyMedium) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.setup_access_method), Modifier.weight(1f), textPrimary,
                style = MaterialTheme.typography.titleMedium)
            Text(stringResource(if (state.ready) R.string.setup_status_ready else R.string.setup_status_not_ready),
                color = if (state.ready) emerald else warnAmber, style = MaterialTheme.typography.labelLarge)
        }
        Text(stringResource(R.string.setup_mode_label) + ": " + stringResource(modeTitles[state.mode.coerceIn(0, 2)]),
            color = textSecondary, style = MaterialTheme.typography.bodySmall)
        ModeCard(0, state.mode, R.string.mode_legacy_sub, R.string.mode_legacy_badge, onSelectMode) { }
        ModeCard(1, state.mode, R.string.mode_saf_sub, R.string.mode_saf_badge, onSelectMode) {
            Text(stringResource(R.string.mode_saf_oem_hint), color = textSecondary, style = MaterialTheme.typography.bodySmall)
            Button(onPickSafFolder) {
                Text(stringResource(if (state.safGranted) R.string.btn_folder_granted else R.string.btn_grant_folder))
            }
        }
        ModeCard(2, state.mode, R.string.mode_shizuku_sub, R.string.mode_shizuku_badge, onSelectMode) {
            Text(stringResource(when (state.shizuku) {
                ShizukuStatus.NOT_INSTALLED -> R.string.shizuku_not_installed
                ShizukuStatus.NOT_RUNNING -> R.string.shizuku_not_running
                ShizukuStatus.NEEDS_PERMISSION -> R.string.shizuku_needs_perm
                ShizukuStatus.READY -> R.string.shizuku_ready
            }), color = if (state.shizuku == ShizukuStatus.READY) emerald else warnAmber)
            Button(onRequestShizuku, enabled = state.shizuku == ShizukuStatus.NEEDS_PERMISSION) {
                Text(stringResource(R.string.btn_grant_shizuku))
            }
            OutlinedButton(onOpenShizuku) { Text(stringResource(R.string.btn_open_shizuku)) }
        }
        SetupCard {
            Text(stringResource(R.string.language), color = textPrimary, fontWeight = FontWeight.SemiBold)
            val current = LocalConfiguration.current.locales[0].language
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("en" to R.string.lang_english, "fil" to R.string.lang_filipino, "id" to R.string.lang_indonesian)
                    .forEach { (code, name) ->
                        FilterChip(Locale.forLanguageTag(code).language == current, { onSelectLanguage(code) },
                            { Text(stringResource(name)) })
                    }
            }
        }
    }
}

/** One access mode: selected by a tap anywhere on it, with its title, badge, explanation and controls. */
@Composable
private fun ModeCard(mode: Int, current: Int, sub: Int, badge: Int, onSelect: (Int) -> Unit,
                     content: @Composable ColumnScope.() -> Unit) =
    SetupCard(mode == current, { onSelect(mode) }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(mode == current, { onSelect(mode) })
            Text(stringResource(modeTitles[mode]), Modifier.weight(1f), textPrimary, fontWeight = FontWeight.SemiBold)
            Text(stringResource(badge), Modifier.clip(RoundedCornerShape(8.dp)).background(surface2)
                .padding(horizontal = 8.dp, vertical = 2.dp), if (mode == 2) gold else emerald,
                style = MaterialTheme.typography.labelSmall)
        }
        Text(stringResource(sub), color = textSecondary, style = MaterialTheme.typography.bodySmall)
        content()
    }

@Composable
private fun SetupCard(selected: Boolean = false, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Column(Modifier.fillMaxWidth().clip(shape).background(surface1).border(1.dp, if (selected) emerald else surface2, shape)
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}
