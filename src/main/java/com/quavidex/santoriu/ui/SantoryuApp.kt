/*
 * Builds the app's top-level screen: a Scaffold whose bottom navigation switches among the skins
 * dashboard, effects, chat and setup screens, with a top bar whose title and actions follow the
 * selected tab. Skin, effect and setup content read the shared UiState and report user actions
 * through the callback parameters, while the chat screen and its bar content come from
 * ChatViewModel flows collected with lifecycle awareness. The selected tab, the snackbar host and
 * the unread-chat bookkeeping are held in remembered composition state, so they survive
 * recomposition but start over if this composable leaves the composition. Each message in UiState
 * is shown as a snackbar and then handed back through onConsumeMessage.
 */
package com.quavidex.santoriu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Gamepad
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.Poll
import androidx.compose.material.icons.rounded.QueryStats
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quavidex.santoriu.ChatViewModel
import com.quavidex.santoriu.R
import com.quavidex.santoriu.UiState
import com.quavidex.santoriu.chat.FlamingAvatar
import com.quavidex.santoriu.chat.ConnState
import com.quavidex.santoriu.model.EffectItem
import com.quavidex.santoriu.model.HeroSkin
import com.quavidex.santoriu.model.ModSkinItem
import com.quavidex.santoriu.model.UpgradeTarget
import com.quavidex.santoriu.ui.theme.bg
import com.quavidex.santoriu.ui.theme.dangerRed
import com.quavidex.santoriu.ui.theme.emerald
import com.quavidex.santoriu.ui.theme.textSecondary
import com.quavidex.santoriu.ui.theme.warnAmber
import kotlinx.coroutines.launch

/**
 * Skin, effect, setup and retry actions leave through the lambda parameters, while the chat bar
 * buttons call chatVm's open methods directly.
 */
@Composable
fun SantoryuApp(
    state: UiState,
    onApplyHeroSkin: (HeroSkin) -> Unit,
    onApplyUpgrade: (UpgradeTarget) -> Unit,
    onApplyMod: (ModSkinItem) -> Unit,
    onApplyEffect: (EffectItem) -> Unit,
    onRetry: () -> Unit,
    onRetryEffects: () -> Unit,
    onSelectMode: (Int) -> Unit,
    onPickSafFolder: () -> Unit,
    onRequestShizuku: () -> Unit,
    onOpenShizuku: () -> Unit,
    onSelectLanguage: (String) -> Unit,
    onConsumeMessage: () -> Unit,
    chatVm: ChatViewModel
) {
    // Plain remember rather than rememberSaveable, so the selected tab starts at DASHBOARD again
    // whenever this composable re-enters composition.
    var tab by remember { mutableStateOf(Tab.DASHBOARD) }
    val snack = remember { SnackbarHostState() }
    // This scope is tied to this composable's lifetime, so snackbars launched in it outlive the
    // LaunchedEffect that starts them but are cancelled when SantoryuApp leaves composition.
    val scope = rememberCoroutineScope()
    // With the default minimum state of STARTED, each collection pauses while the lifecycle is
    // below STARTED, so the member count, message list and connection dot keep their last values
    // in the background and pick up the latest ones on return.
    val members by chatVm.memberCount.collectAsStateWithLifecycle()
    val chatMsgs by chatVm.messages.collectAsStateWithLifecycle()
    val conn by chatVm.conn.collectAsStateWithLifecycle()
    val ui by chatVm.ui.collectAsStateWithLifecycle()
    // Unread badge: how many chat messages have arrived since the user last saw
    // the Chat tab. seenChatCount anchors at the current count when the Chat
    // tab is clicked or while Chat is selected (see LaunchedEffect below).
    var seenChatCount by remember { mutableStateOf(0) }
    // Hold off on showing unread counts until the initial snapshot has been
    // baselined. Otherwise a fresh open/reconnect briefly looks like the full
    // history is "new" until the first LaunchedEffect runs.
    var chatUnreadReady by remember { mutableStateOf(false) }
    // Example: with 120 messages and seenChatCount at 100 the badge shows 20; if a reconnect
    // delivers a shorter list of 80, the difference is negative and coerceAtLeast clamps it to 0.
    // While Chat is selected the count is forced to 0 whatever the stored baseline is.
    val unread = if (!chatUnreadReady || tab == Tab.CHAT) 0
                 else (chatMsgs.size - seenChatCount).coerceAtLeast(0)

    // Surface viewmodel-emitted snackbars.
    // Showing the snackbar goes through the remembered scope, not this effect's scope, because
    // showSnackbar suspends until the snackbar is dismissed. onConsumeMessage changes the key,
    // which cancels this effect, and a snackbar launched here would be cut off. The effect only
    // reruns when the message value changes, so an equal value left in place is not shown twice.
    LaunchedEffect(state.message) {
        // A null message means nothing is pending, so nothing is shown and onConsumeMessage is not
        // called.
        state.message?.let {
            scope.launch { snack.showSnackbar(it) }
            onConsumeMessage()
        }
    }
    // Mark unread as read when the user is on the Chat tab, and baseline the
    // counter the first time the initial snapshot lands.
    LaunchedEffect(chatMsgs.size, tab) {
        // This branch runs only on the effect's first execution. It copies whatever list size is
        // present then, say 250 history messages, into the baseline, so the badge starts at 0
        // instead of 250.
        if (!chatUnreadReady) { seenChatCount = chatMsgs.size; chatUnreadReady = true }
        // This covers messages that arrive while Chat is open: each size change reruns the effect
        // and moves the baseline along, so after the user leaves the tab, counting starts from the
        // last message they saw.
        if (tab == Tab.CHAT) seenChatCount = chatMsgs.size
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (tab == Tab.CHAT) Column {
                        Text(
                            stringResource(R.string.title_chat),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleMedium,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1
                        )
                        // When chat is disabled the status row is skipped and only the title
                        // remains.
                        if (chatVm.enabled) {
                            // Live presence + connection, shown only while the
                            // user is on the Chat tab.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The dot colour and the label text below switch on the same
                                // ConnState, so they stay in step; a new connection state would
                                // need a branch in both when blocks.
                                Box(Modifier.size(7.dp).clip(CircleShape)
                                    .background(
                                        when (conn) {
                                            ConnState.ONLINE -> emerald
                                            ConnState.CONNECTING -> warnAmber
                                            ConnState.OFFLINE -> dangerRed
                                        }))
                                Spacer(Modifier.size(4.dp))
                                Text(stringResource(when (conn) {
                                        ConnState.ONLINE -> R.string.chat_status_online
                                        ConnState.CONNECTING -> R.string.chat_status_connecting
                                        ConnState.OFFLINE -> R.string.chat_status_offline
                                    }), color = textSecondary, style = MaterialTheme.typography.labelMedium)
                                Spacer(Modifier.size(6.dp))
                                // The icon has a null content description; the member count text
                                // beside it carries the meaning for accessibility.
                                Icon(Icons.Rounded.People, null,
                                    Modifier.size(13.dp), tint = emerald)
                                Spacer(Modifier.size(4.dp))
                                // The members value is passed as the formatting argument of the
                                // string resource.
                                Text(stringResource(R.string.chat_members_online, members),
                                    color = emerald,
                                    style = MaterialTheme.typography.labelMedium)
                            }
                        }
                    }
                    else Text(
                        stringResource(when (tab) {
                            // Any tab that is not DASHBOARD or EFFECTS gets the setup title here;
                            // CHAT never reaches this branch because the branch above handles it.
                            Tab.DASHBOARD -> R.string.title_skins
                            Tab.EFFECTS -> R.string.title_effects
                            else -> R.string.title_setup
                        }),
                        style = MaterialTheme.typography.titleLarge
                    )
                },
                actions = {
                    when (tab) {
                        // The dashboard and effects tabs each get a refresh button, wired to
                        // separate retry callbacks.
                        Tab.DASHBOARD -> IconButton(onClick = onRetry) {
                            Icon(Icons.Rounded.Refresh, stringResource(R.string.action_refresh))
                        }
                        Tab.EFFECTS -> IconButton(onClick = onRetryEffects) {
                            Icon(Icons.Rounded.Refresh, stringResource(R.string.action_refresh))
                        }
                        Tab.CHAT -> {
                            // The stats and poll buttons appear only when the chat UI state marks
                            // the user as admin; the profile button after them is present on the
                            // Chat tab in both cases.
                            if (ui.isAdmin) {
                                IconButton(onClick = chatVm::openStats) {
                                    Icon(Icons.Rounded.QueryStats,
                                        contentDescription = stringResource(R.string.chat_stats_title))
                                }
                                IconButton(onClick = chatVm::openCreatePoll) {
                                    Icon(Icons.Rounded.Poll,
                                        contentDescription = stringResource(R.string.chat_create_poll))
                                }
                            }
                            IconButton(onClick = chatVm::openProfile) {
                                val url = chatVm.myAvatarDisplayUrl
                                // A null or blank display URL falls back to the drawn
                                // FlamingAvatar built from chatVm.myAvatar; both variants are 30dp
                                // and receive the admin flag.
                                if (!url.isNullOrBlank()) {
                                    CircleAvatar(url, 30.dp, ui.isAdmin)
                                } else {
                                    FlamingAvatar(chatVm.myAvatar, 30.dp, ui.isAdmin)
                                }
                            }
                        }
                        else -> {}
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = bg,
                    titleContentColor = MaterialTheme.colorScheme.onBackground
                )
            )
        },
        bottomBar = {
            // windowInsets defaults to NavigationBarDefaults.windowInsets, which
            // already includes the bottom system inset — no extra navigationBarsPadding.
            NavigationBar(
                containerColor = MaterialTheme.colorScheme.surface,
                tonalElevation = 0.dp
            ) {
                // One colour set is built per bar composition and shared by every item, so all
                // tabs use the same selected and unselected styling.
                val colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.onPrimary,
                    selectedTextColor = MaterialTheme.colorScheme.primary,
                    indicatorColor = MaterialTheme.colorScheme.primary,
                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                )
                NavigationBarItem(
                    selected = tab == Tab.DASHBOARD,
                    onClick = { tab = Tab.DASHBOARD },
                    icon = { Icon(Icons.Rounded.Gamepad, null) },
                    label = { Text(stringResource(R.string.tab_skins)) },
                    colors = colors
                )
                NavigationBarItem(
                    selected = tab == Tab.EFFECTS,
                    onClick = { tab = Tab.EFFECTS },
                    icon = { Icon(Icons.Rounded.AutoAwesome, null) },
                    label = { Text(stringResource(R.string.tab_effects)) },
                    colors = colors
                )
                // Entering Chat sets the baseline to the current message count in the click
                // handler itself, and the LaunchedEffect keyed on tab does the same after
                // recomposition.
                NavigationBarItem(
                    selected = tab == Tab.CHAT,
                    onClick = { tab = Tab.CHAT
                        seenChatCount = chatMsgs.size },
                    icon = {
                        BadgedBox(badge = {
                            if (unread > 0) Badge {
                                // Counts above 99 collapse to "99+": for example, 150 unread shows
                                // as 99+ and 42 shows as 42.
                                Text(if (unread > 99) "99+" else unread.toString())
                            }
                        }) { Icon(Icons.AutoMirrored.Rounded.Chat, null) }
                    },
                    label = { Text(stringResource(R.string.tab_chat)) },
                    colors = colors
                )
                NavigationBarItem(
                    selected = tab == Tab.SETUP,
                    onClick = { tab = Tab.SETUP },
                    icon = { Icon(Icons.Rounded.Settings, null) },
                    label = { Text(stringResource(R.string.tab_setup)) },
                    colors = colors
                )
            }
        },
        snackbarHost = { SnackbarHost(hostState = snack) },
        containerColor = bg
    ) { inner ->
        // Background fills the whole content area; the Scaffold's inner padding
        // reserves room for the app bars.
        Box(Modifier
            .fillMaxSize()
            .background(bg)
            .padding(inner)) {
            // Only the selected screen is in composition. Switching tabs disposes the others, so
            // any remember state inside them starts fresh when the user returns.
            when (tab) {
                Tab.DASHBOARD -> DashboardScreen(
                    state = state,
                    onApplyHeroSkin = onApplyHeroSkin,
                    onApplyUpgrade = onApplyUpgrade,
                    onApplyMod = onApplyMod,
                    onRetry = onRetry,
                    modifier = Modifier.fillMaxSize()
                )
                Tab.EFFECTS -> EffectsScreen(
                    state = state,
                    onApplyEffect = onApplyEffect,
                    onRetry = onRetryEffects,
                    modifier = Modifier.fillMaxSize()
                )
                // Unlike the other three screens, Chat receives the view model itself rather than
                // callbacks.
                Tab.CHAT -> ChatScreen(
                    vm = chatVm,
                    modifier = Modifier.fillMaxSize()
                )
                // Setup receives the mode, storage-folder, Shizuku and language callbacks and
                // reads the same UiState as the dashboard and effects screens.
                Tab.SETUP -> SetupScreen(
                    state = state,
                    onSelectMode = onSelectMode,
                    onPickSafFolder = onPickSafFolder,
                    onRequestShizuku = onRequestShizuku,
                    onOpenShizuku = onOpenShizuku,
                    onSelectLanguage = onSelectLanguage,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}
