package com.quavidex.santoriu.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Poll
import androidx.compose.material.icons.rounded.QueryStats
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.quavidex.santoriu.R
import com.quavidex.santoriu.ui.theme.emerald
import com.quavidex.santoriu.ui.theme.gold

/**
 * Composable lambdas used by [SantoryuApp] that capture nothing, held once so the same
 * instance is reused on every composition.
 */
object ComposableSingletonsSantoryuAppKt {
    /** Skins-tab refresh icon with `R.string.action_refresh` as content description. */
    internal val skinsRefreshIcon: @Composable () -> Unit = @Composable { Icon(Icons.Rounded.Refresh, contentDescription = stringResource(id = R.string.action_refresh)) }

    /** Effects-tab refresh icon with `R.string.action_refresh` as content description. */
    internal val effectsRefreshIcon: @Composable () -> Unit = @Composable { Icon(Icons.Rounded.Refresh, contentDescription = stringResource(id = R.string.action_refresh)) }

    /** Stats icon with `R.string.chat_stats_title` as content description, tinted emerald. */
    internal val statsIcon: @Composable () -> Unit = @Composable { Icon(Icons.Rounded.QueryStats, contentDescription = stringResource(id = R.string.chat_stats_title), tint = emerald) }

    /** Poll icon with `R.string.chat_create_poll` as content description, tinted gold. */
    internal val pollIcon: @Composable () -> Unit = @Composable { Icon(Icons.Rounded.Poll, contentDescription = stringResource(id = R.string.chat_create_poll), tint = gold) }

    /** Skins-tab grid icon. */
    internal val skinsTabIcon: @Composable () -> Unit = @Composable { Icon(Icons.Outlined.GridView, contentDescription = null, modifier = Modifier.size(22.dp)) }

    /** Skins-tab label. */
    internal val skinsTabLabel: @Composable () -> Unit = @Composable { Text(stringResource(id = R.string.tab_skins)) }

    /** Effects-tab icon. */
    internal val effectsTabIcon: @Composable () -> Unit = @Composable { Icon(Icons.Rounded.AutoAwesome, contentDescription = null, modifier = Modifier.size(22.dp)) }

    /** Effects-tab label. */
    internal val effectsTabLabel: @Composable () -> Unit = @Composable { Text(stringResource(id = R.string.tab_effects)) }

    /** Chat-tab icon, drawn inside a badged box. */
    internal val chatTabIcon: @Composable BoxScope.() -> Unit = @Composable { Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = null, modifier = Modifier.size(22.dp)) }

    /** Chat-tab label. */
    internal val chatTabLabel: @Composable () -> Unit = @Composable { Text(stringResource(id = R.string.tab_chat)) }

    /** Setup-tab tune icon. */
    internal val setupTabIcon: @Composable () -> Unit = @Composable { Icon(imageVector = Icons.Rounded.Tune, contentDescription = null, modifier = Modifier.size(22.dp)) }

    /** Setup-tab label. */
    internal val setupTabLabel: @Composable () -> Unit = @Composable { Text(stringResource(id = R.string.tab_setup)) }
}
