package com.quavidex.santoriu.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Reply
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.EmojiEmotions
import androidx.compose.material.icons.rounded.Gif
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Poll
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.quavidex.santoriu.ChatUi
import com.quavidex.santoriu.ChatViewModel
import com.quavidex.santoriu.R
import com.quavidex.santoriu.chat.AppleEmojiImage
import com.quavidex.santoriu.chat.ChatChannels
import com.quavidex.santoriu.chat.ChatMessage
import com.quavidex.santoriu.chat.Identity
import com.quavidex.santoriu.chat.Emojis
import com.quavidex.santoriu.chat.FlamingAvatar
import com.quavidex.santoriu.chat.PinnedMessage
import com.quavidex.santoriu.chat.Poll
import com.quavidex.santoriu.chat.TwemojiImage
import com.quavidex.santoriu.chat.UnicodeEmojis
import com.quavidex.santoriu.chat.adminRing
import com.quavidex.santoriu.ui.theme.bg
import com.quavidex.santoriu.ui.theme.dangerRed
import com.quavidex.santoriu.ui.theme.emerald
import com.quavidex.santoriu.ui.theme.gold
import com.quavidex.santoriu.ui.theme.surface1
import com.quavidex.santoriu.ui.theme.surface2
import com.quavidex.santoriu.ui.theme.textPrimary
import com.quavidex.santoriu.ui.theme.textSecondary
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** The Chat tab: channels, pinned message, poll, the live message list and the composer; dialogs in ChatDialogs. */
@Composable
fun ChatScreen(vm: ChatViewModel, modifier: Modifier = Modifier) {
    if (!vm.enabled) {
        Column(modifier.padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
            Text(stringResource(R.string.chat_backend_needed_title), color = textPrimary, style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.chat_backend_needed_body), color = textSecondary, textAlign = TextAlign.Center)
        }
        return
    }
    val messages = vm.messages.collectAsStateWithLifecycle()
    val msgs = messages.value
    val ui by vm.ui.collectAsStateWithLifecycle()
    val channel by vm.channel.collectAsStateWithLifecycle()
    val pinned by vm.pinned.collectAsStateWithLifecycle()
    val poll by vm.poll.collectAsStateWithLifecycle()
    val sheetMsg = remember { mutableStateOf<ChatMessage?>(null) }
    val fullImage = remember { mutableStateOf<String?>(null) }
    val input = rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { vm.maybeShowRulesOnce() }
    val jump: (String) -> Unit = { id ->
        val i = messages.value.indexOfFirst { it.id == id }
        if (i >= 0) scope.launch { scrollToIndex(listState, i) }
    }
    // Arrivals while scrolled up count into the pill; at the bottom (or after an own message) the list follows.
    var seen by remember { mutableIntStateOf(0) }
    var seenChannel by remember { mutableStateOf("") }
    var fresh by remember { mutableIntStateOf(0) }
    LaunchedEffect(channel, msgs.size) {
        val old = if (seenChannel == channel) seen else 0
        seen = msgs.size; seenChannel = channel
        val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
        if (msgs.isEmpty()) fresh = 0
        else if (old == 0 || lastVisible >= old - 2 || msgs.last().uid == vm.myUid) { fresh = 0; scrollToLatest(listState, messages) }
        else if (msgs.size > old) fresh += msgs.size - old
    }
    val atEnd by remember { derivedStateOf { !listState.canScrollForward } }
    LaunchedEffect(atEnd) { if (atEnd) fresh = 0 }

    Box(modifier.background(bg)) {
        Column(Modifier.fillMaxSize()) {
            ChannelHeader(vm, channel)
            pinned?.let { PinnedBar(it, ui.isAdmin, { jump(it.id) }, vm::unpin) }
            poll?.let { PollCard(it, vm, ui.isAdmin) }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                if (msgs.isEmpty()) Column(Modifier.align(Alignment.Center), Arrangement.spacedBy(6.dp), Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.chat_empty), color = textSecondary)
                    // Conversation starters fill the input; the bug prompt opens the bug report.
                    for (id in listOf(R.string.chat_prompt_hero, R.string.chat_prompt_skin)) {
                        val prompt = stringResource(id)
                        SuggestionChip({ input.value = prompt }, { Text(prompt) })
                    }
                    SuggestionChip(vm::openBugReport, { Text(stringResource(R.string.chat_prompt_bug)) })
                }
                // ChatItem reads the previous row from a State: one fixed to this list, as the live flow may already
                // hold a shorter list (a channel switch) while old rows still compose.
                val listed = remember(msgs) { mutableStateOf(msgs) }
                LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(vertical = 8.dp)) {
                    items(msgs.size, ChatItemKey({ i, m -> m.id.ifEmpty { i } }, msgs), ChatItemContentType(msgs)) { i ->
                        ChatItem(msgs, vm, listed, vm.myUid, jump, sheetMsg, fullImage).invoke(this, i)
                    }
                }
                if (fresh > 0) Text(
                    stringResource(R.string.chat_new_messages, fresh),
                    Modifier.align(Alignment.BottomCenter).padding(8.dp).clip(RoundedCornerShape(16.dp)).background(emerald)
                        .clickable { fresh = 0; scope.launch { scrollToLatest(listState, messages) } }
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    Color.White, style = MaterialTheme.typography.labelLarge
                )
            }
            Composer(vm, ui, input)
        }
        ChatDialogs(vm, sheetMsg, fullImage)
    }
}

@Composable
private fun ChannelHeader(vm: ChatViewModel, channel: String) {
    val soundOn by vm.soundOn.collectAsStateWithLifecycle()
    // The channel rules start open until they have been seen once; closing them marks them seen.
    var showRules by rememberSaveable { mutableStateOf(!vm.rulesBannerSeen) }
    Column(Modifier.fillMaxWidth().background(surface1).padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.chat_channels), Modifier.weight(1f), textSecondary, style = MaterialTheme.typography.labelMedium)
            TextButton({ showRules = !showRules; if (!showRules) vm.markRulesBannerSeen() }) { Text(stringResource(R.string.chat_channel_rules), color = emerald) }
            IconButton(vm::openBugReport) { Icon(Icons.Rounded.BugReport, stringResource(R.string.chat_report_bug), tint = textSecondary) }
            IconButton(vm::toggleSound) {
                Icon(if (soundOn) Icons.AutoMirrored.Rounded.VolumeUp else Icons.AutoMirrored.Rounded.VolumeOff,
                    stringResource(R.string.chat_sound_toggle), tint = if (soundOn) emerald else textSecondary)
            }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(ChatChannels.ALL) { c ->
                FilterChip(c.id == channel, { vm.selectChannel(c.id) }, { Text("#" + c.id) },
                    leadingIcon = if (c.adminOnly) { { Icon(Icons.Rounded.Lock, null, Modifier.size(14.dp)) } } else null)
            }
        }
        if (showRules) Column(Modifier.padding(bottom = 6.dp)) {
            ChatChannels.byId(channel).rules.forEach {
                Text("• " + stringResource(it), color = textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            TextButton(vm::openRules) { Text(stringResource(R.string.chat_rules_title), color = emerald) }
        }
    }
}

@Composable
private fun PinnedBar(p: PinnedMessage, admin: Boolean, onJump: () -> Unit, onUnpin: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(surface2).clickable(onClick = onJump).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.PushPin, null, Modifier.size(16.dp), gold)
        Column(Modifier.weight(1f).padding(8.dp)) {
            Text(stringResource(R.string.chat_pinned), color = gold, style = MaterialTheme.typography.labelSmall)
            Text("${p.name}: ${p.text}", color = textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall)
        }
        if (admin) IconButton(onUnpin) { Icon(Icons.Rounded.Close, stringResource(R.string.chat_unpin), tint = textSecondary) }
    }
}

/** Options vote on tap (a new tap moves the vote); counts show once voted, and always to the admin. */
@Composable
private fun PollCard(p: Poll, vm: ChatViewModel, admin: Boolean) {
    val votes = p.votes.orEmpty()
    val mine = votes[vm.myUid]
    val results = mine != null || admin
    Column(Modifier.fillMaxWidth().padding(8.dp).clip(RoundedCornerShape(12.dp)).background(surface1).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Poll, null, Modifier.size(16.dp), gold)
            Text(stringResource(R.string.chat_poll), Modifier.weight(1f).padding(start = 6.dp), gold,
                style = MaterialTheme.typography.labelMedium)
            if (admin) TextButton(vm::closePoll) { Text(stringResource(R.string.chat_close_poll), color = dangerRed) }
        }
        Text(p.question, color = textPrimary, style = MaterialTheme.typography.titleSmall)
        p.options.forEachIndexed { i, o ->
            val n = votes.values.count { it == i }
            val frac = if (results && votes.isNotEmpty()) n / votes.size.toFloat() else 0f
            Row(Modifier.padding(top = 6.dp).fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(surface2)
                .drawBehind { drawRect(emerald.copy(alpha = 0.3f), size = size.copy(width = size.width * frac)) }
                .clickable { vm.vote(i) }.padding(10.dp)) {
                Text(o, Modifier.weight(1f), if (mine == i) emerald else textPrimary,
                    fontWeight = if (mine == i) FontWeight.SemiBold else null)
                if (results) Text("$n", color = textSecondary)
            }
        }
        if (results) Text(stringResource(R.string.chat_poll_total, votes.size), Modifier.padding(top = 6.dp), textSecondary,
            style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun Composer(vm: ChatViewModel, ui: ChatUi, input: MutableState<String>) {
    val canPost by vm.canPost.collectAsStateWithLifecycle()
    val cooldown by vm.cooldown.collectAsStateWithLifecycle()
    val muteSecs by vm.localMuteSecs.collectAsStateWithLifecycle()
    var text by input
    var emojiOpen by rememberSaveable { mutableStateOf(false) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let(vm::sendAttachment) }
    // Posting needs a profile: without one, every post action opens profile setup instead.
    val post: (() -> Unit) -> Unit = { if (vm.profileExists) it() else vm.openProfileSetup() }
    val tooLong = text.length > ChatViewModel.MAX_MSG_LEN
    val ready = cooldown == 0 && text.isNotBlank() && !tooLong
    val send = { if (ready) post { vm.send(text); text = "" } }
    Column(Modifier.fillMaxWidth().background(surface1).padding(horizontal = 8.dp, vertical = 4.dp)) {
        when {
            ui.uploading -> Status(stringResource(R.string.chat_uploading), textSecondary) {
                CircularProgressIndicator(Modifier.size(16.dp), emerald, 2.dp)
            }
            ui.fileTooBig -> Status(stringResource(R.string.chat_file_too_big), dangerRed) {
                IconButton(vm::clearUploadError) { Icon(Icons.Rounded.Close, stringResource(R.string.chat_close), tint = textSecondary) }
            }
            ui.uploadError -> Status(stringResource(R.string.chat_upload_failed), dangerRed) {
                TextButton(vm::retryUpload) { Text(stringResource(R.string.chat_retry), color = emerald) }
                IconButton(vm::clearUploadError) { Icon(Icons.Rounded.Close, stringResource(R.string.chat_close), tint = textSecondary) }
            }
        }
        ui.replyTo?.let { r ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.AutoMirrored.Rounded.Reply, null, Modifier.size(16.dp), emerald)
                Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                    Text(r.name, color = emerald, style = MaterialTheme.typography.labelSmall)
                    Text(r.text.ifBlank { r.attachName ?: r.emojiKey ?: "" }, color = textSecondary, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                }
                IconButton(vm::cancelReply) { Icon(Icons.Rounded.Close, stringResource(R.string.chat_close), tint = textSecondary) }
            }
        }
        when {
            !canPost -> Text(stringResource(R.string.chat_admin_only), Modifier.padding(12.dp), textSecondary)
            muteSecs > 0 -> Column(Modifier.padding(12.dp)) {
                Text(stringResource(R.string.chat_muted_input), color = dangerRed)
                Text(stringResource(R.string.chat_muted_timed, muteSecs), color = textSecondary, style = MaterialTheme.typography.labelSmall)
            }
            else -> {
                if (tooLong) Text(stringResource(R.string.chat_msg_too_long), color = dangerRed, style = MaterialTheme.typography.labelSmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton({ post { pick.launch("*/*") } }) { Icon(Icons.Rounded.AttachFile, stringResource(R.string.chat_attach), tint = textSecondary) }
                    IconButton({ post(vm::openGifPicker) }) { Icon(Icons.Rounded.Gif, stringResource(R.string.chat_gif), tint = textSecondary) }
                    IconButton({ emojiOpen = !emojiOpen }) {
                        Icon(Icons.Rounded.EmojiEmotions, stringResource(R.string.chat_emoji_send), tint = if (emojiOpen) emerald else textSecondary)
                    }
                    OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text(stringResource(R.string.chat_input_hint)) },
                        isError = tooLong, maxLines = 4, shape = RoundedCornerShape(20.dp),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send), keyboardActions = KeyboardActions(onSend = { send() }))
                    IconButton(send, enabled = ready) {
                        if (cooldown > 0) Text("$cooldown", color = textSecondary)
                        else Icon(Icons.AutoMirrored.Rounded.Send, null, tint = if (ready) emerald else textSecondary)
                    }
                }
                if (emojiOpen) EmojiPanel(vm, { text += it }) { key -> emojiOpen = false; post { vm.sendEmoji(key) } }
            }
        }
    }
}

@Composable
private fun Status(label: String, color: Color, actions: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color, style = MaterialTheme.typography.bodySmall)
        actions()
    }
}

/** Stickers (sent at once), recent emojis, then the Unicode categories; an emoji is added to the input. */
@Composable
private fun EmojiPanel(vm: ChatViewModel, onAppend: (String) -> Unit, onSticker: (String) -> Unit) {
    val recent by vm.recentEmojis.collectAsStateWithLifecycle()
    val catIdx = rememberSaveable { mutableStateOf(0) }
    val label = @Composable { id: Int ->
        Text(stringResource(id), Modifier.padding(top = 6.dp, bottom = 2.dp), textSecondary, style = MaterialTheme.typography.labelSmall)
    }
    Column(Modifier.fillMaxWidth()) {
        label(R.string.chat_emoji_send)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            items(Emojis.LIST) { s ->
                Image(painterResource(s.drawable), s.key, Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)).clickable { onSticker(s.key) })
            }
        }
        if (recent.isNotEmpty()) {
            label(R.string.chat_emoji_recent)
            LazyRow { items(recent) { e -> Box(Modifier.size(40.dp).clickable { onAppend(e) }, Alignment.Center) { TwemojiImage(e, 26.dp) } } }
        }
        val cats: List<Any> = UnicodeEmojis.CATEGORIES
        LazyRow(Modifier.padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            items(cats.size, ItemsIndexedKey({ i, _ -> i }, cats), ItemsIndexedContentType(cats)) { i ->
                CategoryItemContent(cats, catIdx).invoke(this, i)
            }
        }
        val grid: List<Any> = UnicodeEmojis.CATEGORIES[selectedCategoryIndex(catIdx)].emojis
        LazyVerticalGrid(GridCells.Adaptive(40.dp), Modifier.fillMaxWidth().height(180.dp)) {
            items(grid.size, GridItemsKey({ it }, grid), contentType = GridItemsContentType(GridItemsDefaultKey, grid)) { i ->
                EmojiGridItemContent(grid, onAppend).invoke(this, i)
            }
        }
    }
}

@Composable
fun DateSeparator(ts: Long) {
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(ts)),
            Modifier.clip(RoundedCornerShape(10.dp)).background(surface2).padding(horizontal = 10.dp, vertical = 3.dp),
            textSecondary, style = MaterialTheme.typography.labelSmall)
    }
}

/** A rightward drag (clamped to 220 px) past 120 px replies; the row springs back either way. */
@Composable
fun SwipeToReply(onReply: () -> Unit, content: @Composable () -> Unit) {
    val offsetX = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val reply by rememberUpdatedState(onReply)
    val release = { if (offsetX.value > 120f) reply(); scope.launch { resetSwipeOffset(offsetX) } }
    Box(Modifier.pointerInput(Unit) {
        detectHorizontalDragGestures(onDragEnd = { release() }, onDragCancel = { release() }) { change, dx ->
            change.consume(); scope.launch { dragSwipeOffset(offsetX, dx) }
        }
    }) {
        if (offsetX.value > 0f) Icon(Icons.AutoMirrored.Rounded.Reply, null,
            Modifier.align(Alignment.CenterStart).padding(start = 12.dp), emerald.copy(alpha = (offsetX.value / 120f).coerceAtMost(1f)))
        Box(Modifier.offset { IntOffset(offsetX.value.roundToInt(), 0) }) { content() }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageRow(m: ChatMessage, isOwn: Boolean, myUid: String, compact: Boolean, onLongPress: () -> Unit,
    onReact: (String) -> Unit, onOpenImage: (String) -> Unit, onJumpTo: (String) -> Unit) {
    val admin = Identity.isOwnerUid(m.uid)
    val type = MaterialTheme.typography
    Row(Modifier.fillMaxWidth().background(bg).combinedClickable(onLongClick = onLongPress) {}
        .padding(start = 12.dp, end = 12.dp, top = if (compact) 1.dp else 8.dp, bottom = 1.dp)) {
        Box(Modifier.width(44.dp)) {
            if (!compact) m.avatarUrl?.takeIf { it.isNotBlank() }?.let { CircleAvatar(it, 36.dp, admin) } ?: FlamingAvatar(m.avatar, 36.dp, admin)
        }
        Column(Modifier.weight(1f)) {
            if (!compact) Row(verticalAlignment = Alignment.CenterVertically) {
                Text(m.name.ifBlank { stringResource(R.string.chat_anon) }, color = if (admin) gold else if (isOwn) emerald else textPrimary,
                    fontWeight = FontWeight.SemiBold, style = type.labelLarge)
                if (admin) Icon(Icons.Rounded.Verified, stringResource(R.string.chat_owner), Modifier.padding(start = 4.dp).size(14.dp), gold)
                Text(DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(m.ts)), Modifier.padding(start = 8.dp), textSecondary, style = type.labelSmall)
            }
            m.replyTo?.let { id ->
                Column(Modifier.padding(vertical = 2.dp).clip(RoundedCornerShape(8.dp)).background(surface2).clickable { onJumpTo(id) }
                    .padding(horizontal = 8.dp, vertical = 4.dp)) {
                    Text(m.replyName.orEmpty(), color = emerald, style = type.labelSmall)
                    Text(m.replyText.orEmpty(), color = textSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis, style = type.bodySmall)
                }
            }
            Emojis.LIST.firstOrNull { it.key == m.emojiKey }?.let { Image(painterResource(it.drawable), it.key, Modifier.size(72.dp)) }
            m.attachUrl?.let { url ->
                if (m.attachMime?.startsWith("image/") == true) AsyncImage(url, m.attachName,
                    Modifier.padding(top = 4.dp).size(220.dp, 160.dp).clip(RoundedCornerShape(12.dp)).background(surface2)
                        .clickable { onOpenImage(url) }, contentScale = ContentScale.Crop)
                else FileAttachment(url, m.attachName, m.attachMime)
            }
            if (m.text.isNotBlank()) Text(m.text, color = textPrimary, style = type.bodyMedium)
            val reactions = m.reactions.orEmpty()
            if (reactions.isNotEmpty()) Row(Modifier.padding(top = 4.dp), Arrangement.spacedBy(4.dp)) {
                reactions.values.groupingBy { it }.eachCount().forEach { (e, n) ->
                    Row(Modifier.clip(RoundedCornerShape(12.dp)).background(if (reactions[myUid] == e) emerald.copy(alpha = 0.3f) else surface2)
                        .clickable { onReact(e) }.padding(horizontal = 6.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        AppleEmojiImage(e, 16.dp)
                        Text(" $n", color = textPrimary, style = type.labelSmall)
                    }
                }
            }
        }
    }
}

/** A non-image attachment: opened by the system's viewer for its URL. */
@Composable
private fun FileAttachment(url: String, name: String?, mime: String?) {
    val ctx = LocalContext.current
    Row(Modifier.padding(top = 4.dp).clip(RoundedCornerShape(10.dp)).background(surface2)
        .clickable { openAttachment(ctx, url, mime) }
        .padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.Description, null, tint = emerald)
        Column(Modifier.padding(start = 6.dp)) {
            Text(name ?: "file", color = textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            Text(stringResource(R.string.chat_open_file), color = emerald, style = MaterialTheme.typography.labelSmall)
        }
    }
}

fun sameDay(a: Long, b: Long): Boolean {
    val x = Calendar.getInstance().apply { timeInMillis = a }
    val y = Calendar.getInstance().apply { timeInMillis = b }
    return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR)
}

fun selectedCategoryIndex(state: MutableState<Int>): Int = state.value

/** A round picture avatar (uploaded photo); the admin's is ringed in flame. */
@Composable
fun CircleAvatar(url: String, size: Dp, admin: Boolean) {
    AsyncImage(url, null, Modifier.size(size).adminRing(admin).clip(CircleShape).background(surface2), contentScale = ContentScale.Crop)
}
