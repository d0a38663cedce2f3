package com.quavidex.santoriu

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.quavidex.santoriu.chat.ChatChannels
import com.quavidex.santoriu.chat.ChatMessage
import com.quavidex.santoriu.chat.ChatRepository
import com.quavidex.santoriu.chat.ConnState
import com.quavidex.santoriu.chat.Emojis
import com.quavidex.santoriu.chat.Identity
import com.quavidex.santoriu.chat.PinnedMessage
import com.quavidex.santoriu.chat.Poll
import com.quavidex.santoriu.chat.Profanity
import com.quavidex.santoriu.chat.SoundFx

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class ChatViewModel(app: Application) : AndroidViewModel(app) {
    internal val identity = Identity(app)
    val repo = ChatRepository(identity)

    /** Client-side block list (uids). Persisted in Identity. */
    private val _blocked = MutableStateFlow(identity.blocked)
    val blocked = _blocked.asStateFlow()
    /** Visible messages: everyone hides blocked users; non-admins also hide muted and banned users. */
    val messages = combine(repo.messages, _blocked, repo.muted, repo.banned) { msgs, blk, muted, banned ->
        val isAdmin = identity.isAdmin
        msgs.filter {
            // Admins still see muted and banned users so they can moderate them. Blocked users are
            // hidden for everyone.
            if (isAdmin) it.uid !in blk
            else it.uid !in blk && it.uid !in muted && it.uid !in banned
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** True when THIS client is banned. */
    val amIBanned = repo.banned
        .map { it.contains(repo.myUid) && !identity.isAdmin }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Most-recently USED emojis from identity, in order; persisted. */
    private val _recentEmojis = MutableStateFlow(identity.recentEmojis)
    val recentEmojis = _recentEmojis.asStateFlow()

    /** One-shot alerts (filter warnings, mute notices, bug-report thanks). Null when nothing pending. */
    private val _alert = MutableStateFlow<String?>(null)
    val alert = _alert.asStateFlow()
    fun clearAlert() { _alert.value = null }

    /** Seconds remaining for the LOCAL profanity mute (recomputed once per second). */
    val localMuteSecs = flow {
        while (true) {
            // Integer division truncates, so 2.9 s left shows 2. A past mute shows 0.
            emit(((identity.muteUntil - System.currentTimeMillis()) / 1000L).toInt().coerceAtLeast(0))
            delay(1000)
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly,
        ((identity.muteUntil - System.currentTimeMillis()) / 1000L).toInt().coerceAtLeast(0))

    /** Remaining cooldown seconds (0 = ready). */
    private val _cooldown = MutableStateFlow(0)
    val cooldown = _cooldown.asStateFlow()
    private fun startCooldown() {
        viewModelScope.launch {
            var s = (COOLDOWN_MS / 1000).toInt()
            // For 5000 ms this shows 5, 4, 3, 2, 1 and then 0. Callers check _cooldown first, so
            // normally only one countdown runs.
            while (s > 0) { _cooldown.value = s; delay(1000); s-- }
            _cooldown.value = 0
        }
    }

    private val _ui = MutableStateFlow(ChatUi(showProfileSetup = !identity.hasProfile, isAdmin = identity.isAdmin))
    val ui = _ui.asStateFlow()

    val pinned: StateFlow<PinnedMessage?> get() = repo.pinned
    val poll: StateFlow<Poll?> get() = repo.poll

    val myName: String get() = identity.name
    val myAvatar: Int get() = identity.avatar
    val myAvatarUrl: String? get() = identity.avatarUrl
    /** Locally cached avatar wins over the uploaded copy for display. */
    val myAvatarDisplayUrl: String? get() = identity.localAvatarUri ?: identity.avatarUrl

    /** Active channel id (starts at "general"), and send permission for it. */
    private val _channel = MutableStateFlow("general")
    val channel = _channel.asStateFlow()
    val canPost = combine(_channel, ui) { ch, u ->
        !ChatChannels.byId(ch).adminOnly || u.isAdmin || identity.isAdmin
    }.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    fun selectChannel(id: String) {
        // Reselecting the current channel does nothing, so repo.setChannel is not called again.
        if (id == _channel.value) return
        _channel.value = id
        repo.setChannel(id)
    }

    /** Sound toggle (persisted). */
    private val _soundOn = MutableStateFlow(identity.soundEnabled)
    val soundOn = _soundOn.asStateFlow()
    /**
     * Writes the persisted value first, then republishes it so the flow matches storage.
     */
    fun toggleSound() { identity.soundEnabled = !identity.soundEnabled; _soundOn.value = identity.soundEnabled }

    /** Last message timestamp seen — used to only chime on genuinely NEW arrivals. */
    internal var soundBaselineTs = -1L

    fun openGifPicker() = _ui.update { it.copy(showGifPicker = true) }
    fun closeGifPicker() = _ui.update { it.copy(showGifPicker = false) }
    fun sendGif(url: String) {
        // The picker closes first, so a GIF picked during cooldown is discarded.
        _ui.update { it.copy(showGifPicker = false) }
        if (_cooldown.value > 0) return
        val reply = _ui.value.replyTo; _ui.update { it.copy(replyTo = null) }
        startCooldown()
        viewModelScope.launch { repo.send("", reply, attachUrl = url, attachName = "gif", attachMime = "image/gif") }
    }

    /**
     * Stats are reset to null before loading, so the previous result is not shown while the new
     * one loads.
     */
    fun openStats() { if (identity.isAdmin) { _ui.update { it.copy(showStats = true, stats = null) }; viewModelScope.launch { val s = repo.loadStats(); _ui.update { it.copy(stats = s) } } } }
    fun closeStats() = _ui.update { it.copy(showStats = false) }

    fun send(text: String) {
        // Rate limit: one message per cooldown window (admin not exempt)
        if (_cooldown.value > 0) return
        // The empty check runs after trimming, so whitespace-only input is dropped.
        val t = text.trim().take(MAX_MSG_LEN)
        if (t.isEmpty()) return
        // Local profanity filter (skipped for the admin). Progressive: 3 strikes → 1-hour mute.
        if (!identity.isAdmin) {
            if (identity.isLocallyMuted) {
                // Rounds the remaining minutes up and never shows less than 1. Example: 90 s left
                // gives 1 + 1 = 2.
                val mins = (((identity.muteUntil - System.currentTimeMillis()) / 60000L) + 1).toInt().coerceAtLeast(1)
                _alert.value = getApplication<Application>().getString(R.string.chat_filter_muted_wait, mins); return
            }
            if (Profanity.isProfane(t)) {
                val s = identity.profanityStrikes + 1
                // The first two strikes only warn. The third mutes for an hour and resets the
                // count to 0, so three new strikes are needed for the next mute.
                if (s >= STRIKE_LIMIT) {
                    identity.profanityStrikes = 0
                    identity.muteUntil = System.currentTimeMillis() + MUTE_MS
                    _alert.value = getApplication<Application>().getString(R.string.chat_filter_muted)
                } else {
                    identity.profanityStrikes = s
                    _alert.value = getApplication<Application>().getString(R.string.chat_filter_warn, s, STRIKE_LIMIT)
                }
                // A rejected message starts no cooldown and keeps the pending reply.
                return   // message NOT sent
            }
        }
        val reply = _ui.value.replyTo
        viewModelScope.launch { repo.send(t, reply) }
        _ui.update { it.copy(replyTo = null) }
        // The cooldown starts as soon as the send is launched, whether or not repo.send succeeds.
        startCooldown()
    }

    private fun app() = getApplication<Application>()
    fun openBugReport() = _ui.update { it.copy(showBugReport = true) }
    fun closeBugReport() = _ui.update { it.copy(showBugReport = false) }
    fun submitBug(text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        _ui.update { it.copy(showBugReport = false) }
        viewModelScope.launch { repo.reportBug(t) }
        _alert.value = app().getString(R.string.chat_bug_thanks)
    }

    fun sendEmoji(key: String) {
        if (_cooldown.value > 0) return
        // Unknown keys are ignored and start no cooldown.
        if (key in Emojis.LIST.map { it.key }) {
            val reply = _ui.value.replyTo
            viewModelScope.launch { repo.send("", reply, emojiKey = key) }
            _ui.update { it.copy(replyTo = null) }
            startCooldown()
        }
    }

    fun react(msg: ChatMessage, emoji: String) {
        // Record the emoji as recently used.
        identity.pushRecentEmoji(emoji)
        _recentEmojis.value = identity.recentEmojis
        viewModelScope.launch { repo.react(msg, emoji) }
    }
    fun report(msg: ChatMessage) { viewModelScope.launch { repo.report(msg) } }
    fun block(uid: String) { identity.setBlocked(uid, true); _blocked.value = identity.blocked }
    fun unblock(uid: String) { identity.setBlocked(uid, false); _blocked.value = identity.blocked }
    fun isBlocked(uid: String) = uid in _blocked.value
    fun deleteMessage(msg: ChatMessage) {
        if (!identity.isAdmin) return
        viewModelScope.launch { repo.deleteMessage(msg) }
    }
    fun setMuted(uid: String, muted: Boolean) {
        // Admins cannot mute themselves.
        if (!identity.isAdmin || uid == identity.uid) return
        viewModelScope.launch { repo.setMuted(uid, muted) }
    }

    /** Ban a user. Admin only; can't ban yourself. */
    fun ban(uid: String) {
        if (!identity.isAdmin || uid == identity.uid) return
        viewModelScope.launch { repo.setBanned(uid, true) }
    }
    fun unban(uid: String) {
        if (!identity.isAdmin) return
        viewModelScope.launch { repo.setBanned(uid, false) }
    }
    fun isBanned(uid: String) = uid in repo.banned.value
    val muted: StateFlow<Set<String>> get() = repo.muted
    val banned: StateFlow<Set<String>> get() = repo.banned

    /** Number of loaded messages sent by a given user. */
    fun messageCountOf(uid: String) = repo.messages.value.count { it.uid == uid }

    /** Source of the last attachment send — replayed by retryUpload. */
    private var lastUploadUri: Uri? = null
    /** Re-attempt a previously failed upload with the same source (see uploadError state). */
    fun retryUpload() { lastUploadUri?.let { sendAttachment(it) } }

    /** Read a picked file and send it as an attachment. */
    fun sendAttachment(uri: Uri) {
        if (_cooldown.value > 0) return
        // Stored before the upload runs, so retryUpload replays this uri even if the upload is
        // still in progress.
        lastUploadUri = uri
        val reply = _ui.value.replyTo
        _ui.update { it.copy(replyTo = null, uploading = true, uploadError = false, fileTooBig = false) }
        startCooldown()
        viewModelScope.launch {
            val ok = runCatching { uploadAndSend(uri, reply) }.getOrDefault(false)
            // A thrown exception counts as failure. A too-large file sets both fileTooBig and
            // uploadError.
            _ui.update { it.copy(uploading = false, uploadError = !ok) }
        }
    }

    /** Returns true on success, false on failure (error surfaced via ui.uploadError). */
    private suspend fun uploadAndSend(uri: Uri, reply: ChatMessage?): Boolean =
        withContext(Dispatchers.IO) {
        val cr    = app().contentResolver
        var name  = "file"
        // A failed name lookup is ignored and the name stays "file".
        runCatching { cr.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) name = c.getString(0) ?: name } }
        val mime  = cr.getType(uri) ?: "application/octet-stream"
        // An unreadable uri ends as a failure without uploading anything.
        val rawBytes = cr.openInputStream(uri)?.use { it.readBytes() } ?: return@withContext false

        // GIFs skip re-encoding so they stay animated. Every other image is re-encoded as JPEG,
        // even when no scaling is needed; one that can't be decoded is sent as it is, with its own type.
        val (bytes, finalName, finalMime) =
            if (mime.startsWith("image/") && mime != "image/gif") compressImage(rawBytes, name, mime)
            else Triple(rawBytes, name, mime)

        // The limit applies after compression. A large photo passes if its JPEG re-encode is at
        // most 5,242,880 bytes; GIFs and other files are checked at their raw size.
        if (bytes.size > MAX_FILE_BYTES) {
            _ui.update { it.copy(fileTooBig = true) }; return@withContext false
        }
        val url = repo.uploadFile(bytes, finalName, finalMime) ?: return@withContext false
        repo.send("", reply, attachUrl = url, attachName = finalName, attachMime = finalMime)
        true
    }

    private fun compressImage(raw: ByteArray, name: String, mime: String): Triple<ByteArray, String, String> {
        return try {
            val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size)
                ?: return Triple(raw, name, mime)
            // Caps the longer side at 1280 px. Example: 4000x3000 gives scale 0.32 and 1280x960. A
            // 1000x800 image keeps scale 1 and is only re-encoded.
            val scale  = minOf(1f, 1280f / maxOf(bmp.width, bmp.height))
            val out    = if (scale < 1f) Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true) else bmp
            val buf    = ByteArrayOutputStream()
            out.compress(Bitmap.CompressFormat.JPEG, 85, buf)
            // Example: "photo.png" becomes "photo.jpg"; "photo", with no dot, becomes "photo.jpg".
            val newName = name.substringBeforeLast('.', name) + ".jpg"
            Triple(buf.toByteArray(), newName, "image/jpeg")
        } catch (_: Throwable) {
            Triple(raw, name, mime)
        }
    }

    fun clearUploadError() = _ui.update { it.copy(uploadError = false, fileTooBig = false) }

    fun saveProfile(name: String, avatarBytes: ByteArray?, avatar: Int) {
        if (!identity.canEditProfile) return
        viewModelScope.launch {
            var url = identity.avatarUrl
            if (avatarBytes != null) {
                _ui.update { it.copy(uploading = true, uploadError = false) }
                // The avatar name is fixed per uid, so every upload uses the same name.
                url = runCatching { repo.uploadFile(avatarBytes, "avatar_${repo.myUid}.jpg", "image/jpeg") }.getOrNull()
                _ui.update { it.copy(uploading = false) }
                if (url == null) { _ui.update { it.copy(uploadError = true) }; return@launch }
                // The local copy is written only after a successful upload.
                identity.saveLocalAvatar(avatarBytes)   // keep a local copy to display
            }
            // Non-admins must have an avatar URL to save; an admin may save without one.
            if (!identity.isAdmin && url.isNullOrBlank()) {
                _ui.update { it.copy(uploadError = true) }; return@launch
            }
            repo.saveProfile(name, avatar, url)
            _ui.update { it.copy(showProfileSetup = false) }
        }
    }

    /** If local identity is missing (fresh install) but the uid has a server profile,
     *  restore it. */
    private fun restoreProfileAfterReinstall() {
        // Skipped when a local profile exists or the repository is disabled.
        if (identity.hasProfile || !repo.enabled) return
        viewModelScope.launch {
            val remote = repo.loadProfile() ?: return@launch
            // Only restore a profile that has both a name and an avatar.
            if (remote.name.isBlank() || remote.avatarUrl.isNullOrBlank()) return@launch
            identity.hydrateProfile(remote)
            _ui.update { it.copy(showProfileSetup = false, isAdmin = identity.isAdmin) }
        }
    }

    fun pin(msg: ChatMessage) { if (identity.isAdmin) viewModelScope.launch { repo.pin(msg) } }
    fun unpin() { if (identity.isAdmin) viewModelScope.launch { repo.unpin() } }

    val isAdmin: Boolean get() = identity.isAdmin

    fun openCreatePoll() { if (identity.isAdmin) _ui.update { it.copy(showCreatePoll = true) } }
    fun closeCreatePoll() = _ui.update { it.copy(showCreatePoll = false) }
    fun createPoll(question: String, options: List<String>) {
        if (!identity.isAdmin) return
        val q = question.trim()
        val opts = options.map { it.trim() }.filter { it.isNotEmpty() }
        // Needs a non-empty question and at least two options that are non-empty after trimming.
        if (q.isEmpty() || opts.size < 2) return
        viewModelScope.launch { repo.createPoll(q, opts) }
        _ui.update { it.copy(showCreatePoll = false) }
    }
    fun vote(optionIndex: Int) { viewModelScope.launch { repo.vote(optionIndex) } }
    fun closePoll() { if (identity.isAdmin) viewModelScope.launch { repo.closePoll() } }

    /** Validate the admin code and unlock admin mode. */
    fun unlockAdmin(code: String): Boolean {
        val ok = identity.unlockAdmin(code)
        if (ok) _ui.update { it.copy(isAdmin = true) }
        return ok
    }

    /** Show the Rules screen the first time the chat is opened (any identity). */
    fun maybeShowRulesOnce() { if (!identity.rulesSeen) _ui.update { it.copy(showRules = true) } }
    fun openRules() = _ui.update { it.copy(showRules = true) }
    fun closeRules() { identity.rulesSeen = true; _ui.update { it.copy(showRules = false) } }
    val rulesBannerSeen: Boolean get() = identity.rulesBannerSeen
    fun markRulesBannerSeen() { identity.rulesBannerSeen = true }

    fun startReply(msg: ChatMessage) = _ui.update { it.copy(replyTo = msg) }
    fun cancelReply() = _ui.update { it.copy(replyTo = null) }

    fun viewProfile(msg: ChatMessage) = _ui.update { it.copy(viewingProfile = msg) }
    fun closeProfile() = _ui.update { it.copy(viewingProfile = null) }

    fun openProfileSetup() = _ui.update { it.copy(showProfileSetup = true) }
    fun closeProfileSetup() = _ui.update { it.copy(showProfileSetup = false) }
    val profileExists: Boolean get() = identity.hasProfile
    /** True when the profile can no longer be edited. */
    val profileLocked: Boolean get() = !identity.canEditProfile

    /** Open profile setup if editable, otherwise show the own profile card. */
    fun openProfile() {
        if (identity.canEditProfile) openProfileSetup()
        else _ui.update { it.copy(viewingProfile = ChatMessage(uid = identity.uid, name = identity.name,
            avatar = identity.avatar, avatarUrl = myAvatarDisplayUrl)) }
    }

    init {
        repo.start(viewModelScope)
        // Prepare the notification sound.
        SoundFx.init(app())
        restoreProfileAfterReinstall()
        // Play the chime when ANOTHER user posts a genuinely new message.
        viewModelScope.launch {
            repo.messages.collect { msgs ->
                val newest = msgs.lastOrNull() ?: return@collect
                // The first non-empty list only sets the baseline, so loading existing history
                // never chimes.
                if (soundBaselineTs == -1L) { soundBaselineTs = newest.ts; return@collect }   // first load
                // Only a strictly newer timestamp counts as a new arrival. Own messages still
                // advance the baseline but never chime.
                if (newest.ts > soundBaselineTs) {
                    soundBaselineTs = newest.ts
                    val fromOther = newest.uid != repo.myUid
                    if (fromOther && identity.soundEnabled) SoundFx.blip()
                }
            }
        }
    }
    val memberCount: StateFlow<Int> get() = repo.memberCount
    val conn: StateFlow<ConnState> get() = repo.conn
    val enabled get() = repo.enabled
    val myUid get() = repo.myUid

    /**
     * Stops the repository and frees the sound resources set up in init.
     */
    override fun onCleared() { super.onCleared(); repo.stop(); SoundFx.release() }

    companion object {
        const val COOLDOWN_MS = 5_000L
        const val MAX_MSG_LEN = 1_000
        /**
         * 5 * 1024 * 1024 = 5,242,880 bytes.
         */
        const val MAX_FILE_BYTES = 5 * 1024 * 1024
        const val STRIKE_LIMIT = 3
        /**
         * 60 * 60 * 1000 = 3,600,000 ms.
         */
        const val MUTE_MS = 60L * 60 * 1000   // 1-hour local mute after 3 strikes
    }
}
