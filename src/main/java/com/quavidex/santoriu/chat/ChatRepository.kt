/*
 * Keeps an Android chat client in sync with a Firebase Realtime Database over plain HTTP.
 * Long-lived event-stream connections feed StateFlows for the messages, the pinned message, the
 * poll, the muted and banned sets and the connection state. One-shot REST calls write messages,
 * reactions, profiles, moderation entries, polls, presence and device stats. start launches the
 * lifetime streams and loops on a caller-supplied scope, while setChannel relaunches only the two
 * room streams, which read the volatile channel field when they build their URLs. Every stream
 * goes through streamTree, which mirrors its node locally from put and patch events and hands the
 * whole mirror to a per-stream parser.
 */
package com.quavidex.santoriu.chat

import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chat di atas Firebase RTDB lewat REST + SSE (OkHttp).
 */
class ChatRepository(private val identity: Identity) {

    /**
     * Time thresholds in milliseconds: 15 minutes for stale presence, 150 seconds for the live
     * member window and 7 days for device stats.
     */
    companion object {
        private const val TAG = "ChatRepository"
        // Presence yang lebih tua dari ini dianggap basi dan dihapus.
        private const val STALE_MS = 1000L * 60 * 15
        // Presence dianggap aktif kalau heartbeat terakhir maksimal segini.
        private const val ACTIVE_WINDOW_MS = 1000L * 150
        // Stats: device dianggap "aktif" kalau muncul ≤ 7 hari terakhir.
        private const val ACTIVE_7D_MS = 1000L * 60 * 60 * 24 * 7
    }

    /**
     * Trimming whitespace and trailing slashes lets every path below be appended as
     * "/segment.json" with exactly one separator.
     */
    private val base: String = "https://chat-db.example".trim().trimEnd('/')

    /**
     * Every public operation and start return early when this is false, so an empty base turns the
     * repository into a no-op.
     */
    val enabled: Boolean get() = base.isNotEmpty()

    /**
     * A read timeout of zero disables the read deadline, because an event stream can sit idle
     * between server events for any length of time.
     */
    private val streamClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Used for all one-shot requests; the 120-second read and write limits leave room for large
     * uploads in uploadFile.
     */
    private val callClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Holds at most 200 messages of the current channel, sorted by ts, and is reset to empty on
     * every channel switch.
     */
    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages = _messages.asStateFlow()

    private val _pinned = MutableStateFlow<PinnedMessage?>(null)
    val pinned = _pinned.asStateFlow()

    // poll aktif (poll.json); null = tidak ada
    private val _poll = MutableStateFlow<Poll?>(null)
    val poll = _poll.asStateFlow()

    // live member count (presence entries diperbarui dalam ACTIVE_WINDOW_MS terakhir)
    private val _memberCount = MutableStateFlow(0)
    val memberCount = _memberCount.asStateFlow()

    private val _muted = MutableStateFlow<Set<String>>(emptySet())
    val muted = _muted.asStateFlow()

    // uid yang di-ban (moderation/banned).
    private val _banned = MutableStateFlow<Set<String>>(emptySet())
    val banned = _banned.asStateFlow()
    val myUid: String get() = identity.uid

    /**
     * Only the messages stream (drive = true) moves this between CONNECTING, ONLINE and OFFLINE;
     * the other streams never touch it.
     */
    private val _conn = MutableStateFlow(if (enabled) ConnState.CONNECTING else ConnState.OFFLINE)
    val conn = _conn.asStateFlow()

    /**
     * Cancelled and cleared only by stop; a non-empty list is what makes a second start call a
     * no-op.
     */
    private val jobs: MutableList<Job> = mutableListOf()   // global streams (live seumur hidup)
    /**
     * Kept apart from jobs so setChannel can cancel the room streams without disturbing the global
     * ones.
     */
    private val channelJobs: MutableList<Job> = mutableListOf() // streams room aktif (messages+pinned)
    /**
     * Remembered from start so setChannel can relaunch room streams later; while it is null,
     * startChannelStreams does nothing.
     */
    private var scope: CoroutineScope? = null
    /**
     * Volatile because IO coroutines read it when building URLs while setChannel writes it from
     * the caller's thread.
     */
    @Volatile private var channel: String = "general"

    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * The scope owns every launched job, so cancelling it also ends the streams and loops without
     * a stop call.
     */
    fun start(scope: CoroutineScope) {
        // After stop clears both job lists, start can run again and relaunch everything.
        if (!enabled || jobs.isNotEmpty()) return
        this.scope = scope
        // Global streams — hidup sepanjang app.
        startChannelStreams()   // room aktif (messages+pinned milik `channel`)
        jobs += scope.launch(Dispatchers.IO) { streamPoll() }
        jobs += scope.launch(Dispatchers.IO) { streamMuted() }
        jobs += scope.launch(Dispatchers.IO) { streamBanned() }
        // The member count is refreshed every 45 seconds, which is independent of the 60-second
        // heartbeat period.
        jobs += scope.launch(Dispatchers.IO) { presenceCountLoop() }
        jobs += scope.launch(Dispatchers.IO) { heartbeatLoop() }
        // Runs once per start: it records or refreshes this device in the stats node and then
        // finishes.
        jobs += scope.launch(Dispatchers.IO) { registerDevice() }
    }

    /**
     * Both room streams capture the channel in their URL when they connect. A relaunch is
     * therefore the only way they move to another room.
     */
    private fun startChannelStreams() {
        val s = scope ?: return
        channelJobs += s.launch(Dispatchers.IO) { streamMessages() }
        channelJobs += s.launch(Dispatchers.IO) { streamPinned() }
    }

    /** Ganti channel: restart cuma stream room-scoped (messages+pinned). Yg lain tdk disentuh. */
    fun setChannel(id: String) {
        // Re-selecting the current channel keeps the existing streams and loaded messages
        // untouched.
        if (id == channel) return
        // The field must change before startChannelStreams, because the new streams read it when
        // they build their URLs.
        channel = id
        for (j in channelJobs) j.cancel()
        channelJobs.clear()
        // Clearing the flows stops the previous room's messages and pin from showing until the new
        // streams deliver their first snapshot.
        _messages.value = emptyList()
        _pinned.value = null
        // If start has not run yet, this does nothing, and the later start picks up the new
        // channel.
        startChannelStreams()
    }

    fun stop() {
        for (j in jobs) j.cancel()
        for (j in channelJobs) j.cancel()
        jobs.clear(); channelJobs.clear()
        // Removes this user's presence entry right away instead of waiting for other clients to
        // expire it after STALE_MS; any exception is swallowed.
        runCatching { delete("$base/presence/$myUid.json") }
    }

    // ─── send / upload / react ───────────────────────────────────────────────────

    /** Kirim pesan ke channel aktif. */
    suspend fun send(
        text: String,
        replyTo: ChatMessage?,
        attachUrl: String? = null,
        attachName: String? = null,
        attachMime: String? = null,
        emojiKey: String? = null,
    ) = withContext(Dispatchers.IO) {
        // Posting to the messages list lets the server assign the child key, which parseMessage
        // later uses as the message id.
        if (!enabled) return@withContext
        val body = text.trim()
        // A blank text is accepted only with an attachment URL or an emoji key; attachName or
        // attachMime alone do not count as content.
        if (body.isEmpty() && attachUrl == null && emojiKey == null) return@withContext
        val msg = JSONObject()
            .put("uid", myUid)
            .put("name", identity.name)
            .put("avatar", identity.avatar)
            .put("text", body)
            .put("ts", System.currentTimeMillis())
        // A blank avatar URL is left out, which parseMessage on other clients reads back as null.
        identity.avatarUrl?.takeIf { it.isNotBlank() }?.let { msg.put("avatarUrl", it) }
        replyTo?.let {
            // The reply's id, name and text are copied into the message, so the quote still
            // renders after the original scrolls out of the 50-message window.
            msg.put("replyTo", it.id)
                .put("replyName", it.name)
                .put("replyText", it.text)
        }
        attachUrl?.let { msg.put("attachUrl", it) }
        attachName?.let { msg.put("attachName", it) }
        attachMime?.let { msg.put("attachMime", it) }
        emojiKey?.let { msg.put("emojiKey", it) }
        post("$base/channels/$channel/messages.json", msg.toString())
    }

    /** Upload blob ke backend → return URL publik. */
    suspend fun uploadFile(bytes: ByteArray, filename: String, mime: String): String =
        withContext(Dispatchers.IO) {
            // URLEncoder writes spaces as "+", so they are turned into %20. For example, "my
            // file+1.png" becomes "my%20file%2B1.png", and a literal plus keeps its %2B form.
            // Unlike the other writes, this call does not check enabled.
            val req = Request.Builder()
                .url(FUNCTIONS_BASE_URL + "upload_file")
                .header("Content-Type", "application/octet-stream")
                .header("X-Filename", URLEncoder.encode(filename, "UTF-8").replace("+", "%20"))
                .header("X-Mime", mime)
                .post(bytes.toRequestBody("application/octet-stream".toMediaType()))
                .build()

            callClient.newCall(req).execute().use { resp ->
                val body = resp.body?.string()
                if (!resp.isSuccessful) {
                    Log.e(TAG, "upload failed ${resp.code}: $body")
                    throw IllegalStateException("Upload gagal (HTTP ${resp.code})")
                }
                // A missing body becomes "{}", so an empty response and a response without a url
                // both end in the same exception.
                JSONObject(body ?: "{}").optString("url").ifBlank {
                    throw IllegalStateException("Upload gagal: respons tanpa URL")
                }
            }
        }

    /** Toggle satu reaksi per user: tap emoji yg sama = hapus, lainnya = ganti. */
    suspend fun react(msg: ChatMessage, emoji: String) = withContext(Dispatchers.IO) {
        // Reactions live under the message keyed by uid, so each user has at most one reaction per
        // message.
        if (!enabled) return@withContext
        val path = "$base/channels/$channel/messages/${msg.id}/reactions/$myUid.json"
        // The decision uses the message snapshot the caller holds, not a fresh read from the
        // server.
        val mine = msg.reactions?.get(myUid)
        try {
            // JSONObject.quote turns the emoji into a JSON string literal, which is the body PUT
            // needs to store a plain string value.
            if (mine == emoji) delete(path) else put(path, JSONObject.quote(emoji))
        } catch (e: Throwable) { Log.e(TAG, "react failed", e) }
    }

    // ─── profile ─────────────────────────────────────────────────────────────────

    suspend fun saveProfile(name: String, avatar: Int, avatarUrl: String?) = withContext(Dispatchers.IO) {
        // Local identity is updated and locked before the enabled check, so profile edits persist
        // even when the backend is off. The stored name is not trimmed here, while the remote copy
        // is.
        identity.name = name; identity.avatar = avatar
        avatarUrl?.let { identity.avatarUrl = it }
        identity.lockProfile()
        if (!enabled) return@withContext
        val o = JSONObject().put("name", name.trim()).put("avatar", avatar)
        (avatarUrl ?: identity.avatarUrl)?.let { o.put("avatarUrl", it) }
        runCatching { put("$base/users/$myUid.json", o.toString()) }
    }

    suspend fun loadProfile(): ChatProfile? = withContext(Dispatchers.IO) {
        if (!enabled) return@withContext null
        try {
            callClient.newCall(Request.Builder().url("$base/users/$myUid.json").get().build())
                .execute().use { resp ->
                    val body = resp.body?.string()
                    // A body that is empty, not an object or the literal text null counts as no
                    // stored profile and gives null instead of an empty ChatProfile.
                    if (!resp.isSuccessful || body == null || body == "null" || !body.startsWith("{")) return@withContext null
                    JSONObject(body).let {
                        ChatProfile(it.optString("name"), it.optInt("avatar"), it.optString("avatarUrl").takeIf(String::isNotBlank))
                    }
                }
        } catch (_: Throwable) { null }
    }

    // ─── pinned ──────────────────────────────────────────────────────────────────

    suspend fun pin(msg: ChatMessage) = withContext(Dispatchers.IO) {
        if (!enabled) return@withContext
        runCatching {
            // PUT replaces the whole pinned node, so only one pin exists per channel and a new pin
            // overwrites the old one. The text is cut to 200 characters.
            put("$base/channels/$channel/pinned.json", JSONObject()
                .put("id", msg.id).put("name", msg.name).put("text", msg.text.take(200)).toString())
        }
    }

    suspend fun unpin() = withContext(Dispatchers.IO) {
        if (!enabled) return@withContext
        runCatching { delete("$base/channels/$channel/pinned.json") }
    }


    // ─── delete / report / moderation (backend ops) ───────────────────────────────

    suspend fun deleteMessage(msg: ChatMessage) = withContext(Dispatchers.IO) {
        if (!enabled) return@withContext
        try {
            // delete ignores HTTP status and throws only on transport errors, so the unpin step
            // below is skipped only when this request itself fails.
            delete("$base/channels/$channel/messages/${msg.id}.json")
            // Uses the locally streamed pin to decide, so a pinned message never outlives its
            // deletion on this client's view of the server.
            if (_pinned.value?.id == msg.id) delete("$base/channels/$channel/pinned.json")
        } catch (e: Throwable) { Log.e(TAG, "delete failed", e) }
    }

    suspend fun report(msg: ChatMessage) = withContext(Dispatchers.IO) {
        if (!enabled) return@withContext
        val o = JSONObject().put("msgId", msg.id).put("uid", msg.uid).put("name", msg.name)
            .put("text", msg.text.take(200)).put("by", myUid).put("ts", System.currentTimeMillis())
        // Message reports carry msgId and the author's uid; reportBug writes to the same node with
        // type "bug" instead.
        try { post("$base/reports.json", o.toString()) } catch (e: Throwable) { Log.e(TAG, "report failed", e) }
    }

    // Bug report app — dibedakan dari report pesan lewat type:"bug" + text.
    suspend fun reportBug(text: String) = withContext(Dispatchers.IO) {
        if (!enabled) return@withContext
        val o = JSONObject().put("type", "bug").put("text", text.take(500))
            .put("by", myUid).put("name", identity.name).put("ts", System.currentTimeMillis())
        try { post("$base/reports.json", o.toString()) } catch (e: Throwable) { Log.e(TAG, "bug report failed", e) }
    }

    suspend fun setMuted(uid: String, muted: Boolean) = withContext(Dispatchers.IO) {
        // A blank uid is rejected so the path never ends in an empty segment.
        if (!enabled || uid.isBlank()) return@withContext
        val path = "$base/moderation/muted/$uid.json"
        try {
            // An entry exists while the user is muted and is deleted to unmute; streamMuted sees
            // membership only, so the by and ts fields are informational.
            if (muted) put(path, JSONObject().put("by", myUid).put("ts", System.currentTimeMillis()).toString())
            else delete(path)
        } catch (e: Throwable) { Log.e(TAG, "mute failed", e) }
    }

    /** Ban/unban uid; perubahan tercermin lewat stream `_banned`. */
    suspend fun setBanned(uid: String, banned: Boolean) = withContext(Dispatchers.IO) {
        if (!enabled || uid.isBlank()) return@withContext
        val path = "$base/moderation/banned/$uid.json"
        try {
            if (banned) put(path, JSONObject().put("by", myUid).put("ts", System.currentTimeMillis()).toString())
            else delete(path)
        } catch (e: Throwable) { Log.e(TAG, "ban failed", e) }
    }

    /**
     * Keys of the banned node form the set. Insertion order follows the server's key order, and
     * blank keys are skipped.
     */
    private suspend fun streamBanned() = streamTree("$base/moderation/banned.json") { n ->
        val s = LinkedHashSet<String>(); val it = n.keys()
        while (it.hasNext()) { val k = it.next(); if (n.opt(k) != null && k.isNotBlank()) s.add(k) }
        // The whole set is replaced on every event, so removals come through as soon as the
        // mirrored tree drops a key.
        _banned.value = s
    }

    // ─── polls (single-choice, patch-votes, closeable, results) ───────────────────

    suspend fun createPoll(question: String, options: List<String>) = withContext(Dispatchers.IO) {
        if (!enabled) return@withContext
        val opts = JSONArray().apply { for (o in options) put(o) }
        val o = JSONObject().put("question", question.take(200)).put("options", opts).put("ts", System.currentTimeMillis())
        // PUT replaces the entire poll node, so votes from a previous poll are discarded when a
        // new poll is created.
        try { put("$base/poll.json", o.toString()) } catch (e: Throwable) { Log.e(TAG, "createPoll failed", e) }
    }

    suspend fun vote(optionIndex: Int) = withContext(Dispatchers.IO) {
        if (!enabled) return@withContext
        // The option index is stored as a bare JSON number under the voter's uid, so voting again
        // overwrites the earlier choice and each uid keeps a single vote.
        try { put("$base/poll/votes/$myUid.json", optionIndex.toString()) }
        catch (e: Throwable) { Log.e(TAG, "vote failed", e) }
    }

    suspend fun closePoll() = withContext(Dispatchers.IO) {
        if (!enabled) return@withContext
        // Deleting the node empties the streamed tree, which streamPoll turns into a null poll.
        runCatching { delete("$base/poll.json") }
    }

    /**
     * Runs after every event with the full mirrored poll node; a node without a question,
     * including an empty one after closePoll, clears the flow.
     */
    private suspend fun streamPoll() = streamTree("$base/poll.json") { root ->
        if (root.length() == 0 || !root.has("question")) { _poll.value = null; return@streamTree }
        val optsArr = root.optJSONArray("options"); val options = ArrayList<String>(optsArr?.length() ?: 0)
        if (optsArr != null) for (i in 0 until optsArr.length()) options.add(optsArr.optString(i))
        // votes stays null when no one has voted, so callers can tell "no votes node" from an
        // empty tally. A non-numeric vote reads as index 0 through optInt.
        val votesObj = root.optJSONObject("votes"); var votes: HashMap<String, Int>? = null
        if (votesObj != null) { votes = HashMap(); val it = votesObj.keys()
            while (it.hasNext()) { val k = it.next(); votes[k] = votesObj.optInt(k) } }
        _poll.value = Poll(root.optString("question"), options, votes, root.optLong("ts"))
    }

    // ─── presence + member count ──────────────────────────────────────────────────

    private suspend fun heartbeatLoop() {
        while (currentCoroutineActive()) {
            // Each beat rewrites name and ts. With a 60-second period, a live client's entry stays
            // well inside the 150-second active window even if one beat fails.
            val o = JSONObject().put("name", identity.name).put("ts", System.currentTimeMillis())
            try { put("$base/presence/$myUid.json", o.toString()) } catch (_: Throwable) {}
            delay(60_000L)
        }
    }

    /**
     * Polls the whole presence node instead of streaming it, counts recent entries and deletes
     * long-abandoned ones.
     */
    private suspend fun presenceCountLoop() {
        while (currentCoroutineActive()) {
            try {
                callClient.newCall(Request.Builder().url("$base/presence.json").get().build())
                    .execute().use { resp ->
                        val body = resp.body?.string()
                        if (resp.isSuccessful && body != null && body.startsWith("{")) {
                            val root = JSONObject(body)
                            val now = System.currentTimeMillis()
                            var active = 0
                            val stale = ArrayList<String>()
                            val it = root.keys()
                            while (it.hasNext()) {
                                val k = it.next()
                                val e = root.optJSONObject(k)
                                // A missing entry or ts reads as 0, so its age equals the current
                                // time and the entry is always treated as stale.
                                val age = now - (e?.optLong("ts") ?: 0L)
                                when {
                                    // Example: an entry 100 s old is counted, one 10 min old is
                                    // neither counted nor deleted, and one 20 min old (over
                                    // 900,000 ms) is deleted.
                                    age <= ACTIVE_WINDOW_MS -> active++
                                    age > STALE_MS -> stale.add(k)
                                }
                            }
                            _memberCount.value = active
                            // Each stale delete is wrapped on its own, so one failure does not
                            // stop the others.
                            for (k in stale) runCatching { delete("$base/presence/$k.json") }
                        }
                    }
            } catch (_: Throwable) {}
            delay(45_000L)
        }
    }

    // ─── stats: device registry (1 node per user) + summary ───────────────────────

    private suspend fun registerDevice() {
        // GET first so that firstSeen is written only once per uid; later starts only move
        // lastSeen forward and refresh the name.
        if (!enabled) return
        val path = "$base/stats/devices/$myUid.json"
        try {
            val existing = callClient.newCall(Request.Builder().url(path).get().build())
                .execute().use { it.body?.string() }
            val now = System.currentTimeMillis()
            if (existing == null || existing == "null" || existing.isBlank()) {
                put(path, JSONObject().put("firstSeen", now).put("lastSeen", now).put("name", identity.name).toString())
            } else {
                // PATCH leaves firstSeen and any other existing fields untouched.
                patch(path, JSONObject().put("lastSeen", now).put("name", identity.name).toString())
            }
        } catch (e: Throwable) { Log.w(TAG, "registerDevice failed: ${e.message}") }
    }

    suspend fun loadStats(): StatsSummary = withContext(Dispatchers.IO) {
        if (!enabled) return@withContext StatsSummary()
        try {
            callClient.newCall(Request.Builder().url("$base/stats/devices.json").get().build())
                .execute().use { resp ->
                    val body = resp.body?.string()
                    // On failure the device numbers are zero, but the current live member count is
                    // still returned.
                    if (!resp.isSuccessful || body == null || !body.startsWith("{")) return@withContext StatsSummary(0, 0, 0, _memberCount.value)
                    val root = JSONObject(body); val now = System.currentTimeMillis()
                    var total = 0; var active = 0
                    val it = root.keys()
                    while (it.hasNext()) {
                        val e = root.optJSONObject(it.next())
                        // A missing lastSeen reads as 0, so such a device counts as inactive.
                        val last = e?.optLong("lastSeen") ?: 0L
                        total++
                        if (now - last <= ACTIVE_7D_MS) active++
                    }
                    // Example: 10 device entries with 3 seen in the last 604,800,000 ms give total
                    // 10, active 3 and inactive 7, plus the current member count.
                    StatsSummary(total, active, total - active, _memberCount.value)
                }
        } catch (_: Throwable) { StatsSummary(0, 0, 0, _memberCount.value) }
    }

    // ─── messages (live tail) ────────────────────────────────────────────────────

    private suspend fun streamMessages() = streamTree(
        "$base/channels/$channel/messages.json?orderBy=%22%24key%22&limitToLast=50", drive = true,
    ) { root ->
        val list = ArrayList<ChatMessage>(root.length())
        // The server query limits the initial snapshot to the last 50 children. Children added
        // later are still applied to the same mirror, so the tree can grow past 50 while
        // connected.
        val it = root.keys()
        while (it.hasNext()) {
            val key = it.next()
            // Non-object children are skipped, so stray scalar values under messages never reach
            // parseMessage.
            val n = root.optJSONObject(key) ?: continue
            list.add(parseMessage(key, n))
        }
        // Sorting by ts gives chronological order regardless of the key order of the JSON object.
        list.sortBy { it.ts }
        // Keeps only the newest 200 by ts. For example, 230 parsed messages leave indexes 30
        // through 229.
        val capped = if (list.size > 200) list.subList(list.size - 200, list.size) else list
        _messages.value = capped
    }

    /**
     * An empty node, or a node whose id is empty, yields no pin.
     */
    private suspend fun streamPinned() = streamTree("$base/channels/$channel/pinned.json") { root ->
        _pinned.value = if (root.length() == 0) null
            else PinnedMessage(root.optString("id"), root.optString("name"), root.optString("text"))
                .takeIf { it.id.isNotEmpty() }
    }

    /**
     * Same key-set parsing as streamBanned, applied to the muted node.
     */
    private suspend fun streamMuted() = streamTree("$base/moderation/muted.json") { n ->
        val s = LinkedHashSet<String>(); val it = n.keys()
        while (it.hasNext()) { val k = it.next(); if (n.opt(k) != null && k.isNotBlank()) s.add(k) }
        _muted.value = s
    }

    /**
     * Subscribe ke RTDB SSE, re-snapshot tree tiap event, rebuild via onTree(root).
     * drive=true → drive connection state juga. Auto reconnect.
     */
    private suspend fun streamTree(url: String, drive: Boolean = false, onTree: (JSONObject) -> Unit) {
        // Backoff doubles after each failed or dropped connection, capped at 15 seconds: 1 s, 2 s,
        // 4 s, 8 s, then 15 s.
        var backoff = 1000L
        while (currentCoroutineActive()) {
            try {
                val req = Request.Builder().url(url).header("Accept", "text/event-stream").get().build()
                // Each connection starts from an empty mirror, and the first put event then
                // carries the full current snapshot, so a reconnect resynchronises.
                streamClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) { Log.e(TAG, "stream $url HTTP ${resp.code}"); throw RuntimeException("HTTP ${resp.code}") }
                    val source = resp.body?.source() ?: throw RuntimeException("no body")
                    // ONLINE is set as soon as the response is successful, before any data
                    // arrives.
                    if (drive) _conn.value = ConnState.ONLINE
                    val root = JSONObject(); var event: String? = null
                    while (currentCoroutineActive()) {
                        // A null line means the server closed the stream, which ends this
                        // connection normally.
                        val line = source.readUtf8Line() ?: break
                        when {
                            line.startsWith("event:") -> event = line.substring(6).trim()
                            line.startsWith("data:") -> {
                                val data = line.substring(5).trim()
                                // Only put and patch change data; other event names, blank
                                // separator lines and comment lines are ignored. onTree always
                                // gets the whole mirror, not the delta.
                                if (event == "put" || event == "patch") { applyEvent(root, event!!, data); onTree(root) }
                            }
                        }
                    }
                }
                // After a normal close, backoff resets and the loop reconnects at once with no
                // delay.
                backoff = 1000L
            } catch (e: Throwable) {
                // Returns quietly when the coroutine is no longer active, so cancellation is not
                // logged or reflected in the connection state.
                if (!currentCoroutineActive()) return
                // With drive set, the first three failures show CONNECTING (backoff 1, 2, 4 s);
                // from the fourth on (8 s and up), the state is OFFLINE until a connection
                // succeeds.
                if (drive) _conn.value = if (backoff >= 8000L) ConnState.OFFLINE else ConnState.CONNECTING
                Log.w(TAG, "stream $url dropped: ${e.message}; reconnect in ${backoff}ms")
                delay(backoff)
                backoff = (backoff * 2).coerceAtMost(15_000L)
            }
        }
    }

    /**
     * The event data is an object with a path, such as "/" or "/key/field", and a data value; an
     * unparsable payload is dropped without changing the mirror.
     */
    private fun applyEvent(root: JSONObject, event: String, dataJson: String) {
        val o = runCatching { JSONObject(dataJson) }.getOrNull() ?: return
        val path = o.optString("path", "/"); val data = o.opt("data")
        val segs = path.split("/").filter { it.isNotEmpty() }
        if (event == "put") {
            // A put at the root replaces the whole mirror. A non-object value, such as null,
            // leaves it empty, which parsers read as "node gone".
            if (segs.isEmpty()) { clear(root); if (data is JSONObject) merge(root, data) }
            else { val parent = ensureParent(root, segs); val key = segs.last()
                // Example: a put at "/m1/reactions/u1" with value "x" creates m1 and reactions as
                // needed and sets u1; a null value removes u1 instead.
                if (data == null || data == JSONObject.NULL) parent.remove(key) else parent.put(key, data) }
        } else {
            // A patch merges only one level deep: each key of data replaces that child wholesale,
            // and null values delete the key.
            if (data is JSONObject) { val target = if (segs.isEmpty()) root else ensureObject(root, segs)
                data.keys().let { keys -> while (keys.hasNext()) { val k = keys.next(); val v = data.get(k); if (v == JSONObject.NULL) target.remove(k) else target.put(k, v) } } }
        }
    }

    /**
     * Walks all but the last segment, creating empty objects for missing steps; a non-object value
     * found on the way is overwritten by a new object.
     */
    private fun ensureParent(root: JSONObject, segs: List<String>): JSONObject { var n = root; for (k in segs.dropLast(1)) { n = n.optJSONObject(k) ?: JSONObject().also { x -> n.put(k, x) } }; return n }
    /**
     * Like ensureParent but walks every segment, so the result is the object at the full path.
     */
    private fun ensureObject(root: JSONObject, segs: List<String>): JSONObject { var n = root; for (k in segs) { n = n.optJSONObject(k) ?: JSONObject().also { x -> n.put(k, x) } }; return n }
    /**
     * Keys are copied into a list first, so removal does not run against the live key iterator.
     */
    private fun clear(o: JSONObject) { for (k in o.keys().asSequence().toList()) o.remove(k) }
    /**
     * Shallow copy: nested objects are shared with the parsed event instead of being cloned.
     */
    private fun merge(dst: JSONObject, src: JSONObject) { src.keys().let { keys -> while (keys.hasNext()) { val k = keys.next(); dst.put(k, src.get(k)) } } }

    private fun parseMessage(key: String, n: JSONObject): ChatMessage {
        // Maps reacting uid to emoji; it is null when the message has no reactions node, not an
        // empty map.
        val reactions: HashMap<String, String>? = n.optJSONObject("reactions")?.let { ro ->
            val m = HashMap<String, String>(); val it = ro.keys()
            while (it.hasNext()) { val u = it.next(); m[u] = ro.optString(u) }; m
        }
        // optString returns an empty string for missing fields, and ifEmpty turns those into null.
        // Numeric fields missing from the node read as 0.
        val msg = ChatMessage(
            uid = n.optString("uid"),
            name = n.optString("name"),
            avatar = n.optInt("avatar"),
            avatarUrl = n.optString("avatarUrl").ifEmpty { null },
            text = n.optString("text"),
            ts = n.optLong("ts"),
            replyTo = n.optString("replyTo").ifEmpty { null },
            replyName = n.optString("replyName").ifEmpty { null },
            replyText = n.optString("replyText").ifEmpty { null },
            attachUrl = n.optString("attachUrl").ifEmpty { null },
            attachName = n.optString("attachName").ifEmpty { null },
            attachMime = n.optString("attachMime").ifEmpty { null },
            emojiKey = n.optString("emojiKey").ifEmpty { null },
            reactions = reactions,
        )
        // The database key is the message id; it is set after construction because it is not part
        // of the stored node.
        msg.id = key; return msg
    }

    // ─── REST helpers ────────────────────────────────────────────────────────────

    private fun post(url: String, body: String) {
        // Throws on a non-2xx status, and callers decide whether to log or swallow it.
        callClient.newCall(Request.Builder().url(url).post(body.toRequestBody(JSON_TYPE)).build()).execute().use {
            if (!it.isSuccessful) throw IllegalStateException("HTTP ${it.code}")
        }
    }

    private fun put(url: String, body: String) {
        // Replaces the node at the URL with the body, creating it if absent.
        callClient.newCall(Request.Builder().url(url).put(body.toRequestBody(JSON_TYPE)).build()).execute().use {
            if (!it.isSuccessful) throw IllegalStateException("HTTP ${it.code}")
        }
    }

    private fun patch(url: String, body: String) {
        // Updates only the fields named in the body and leaves sibling fields of the node as they
        // are.
        callClient.newCall(Request.Builder().url(url).patch(body.toRequestBody(JSON_TYPE)).build()).execute().use {
            if (!it.isSuccessful) throw IllegalStateException("HTTP ${it.code}")
        }
    }

    private fun delete(url: String) {
        // The status is ignored, so a rejected delete passes silently; only transport failures
        // raise an exception.
        callClient.newCall(Request.Builder().url(url).delete().build()).execute().use { /* best-effort */ }
    }
}
