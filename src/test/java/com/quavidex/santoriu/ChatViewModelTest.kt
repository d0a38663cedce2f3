package com.quavidex.santoriu

import android.app.Application
import android.media.SoundPool
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.quavidex.santoriu.chat.SoundFx
import java.io.File
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

private const val DB = "https://chat-db.example"
private val http = OkHttpClient()

/** A REST call to the stand-in's chat database, as another client would make it. */
private fun db(method: String, path: String, body: String? = null) =
    http.newCall(Request.Builder().url("$DB/$path.json").method(method, body?.toRequestBody("application/json".toMediaType())).build())
        .execute().use { assertTrue(it.isSuccessful) }

/** Idles the main looper until [f] gives a value (the streams deliver on I/O threads). */
private fun <T : Any> awaitValue(f: () -> T?): T {
    repeat(300) { shadowOf(Looper.getMainLooper()).idle(); f()?.let { return it }; Thread.sleep(50) }
    throw AssertionError("timed out")
}
private fun until(c: () -> Boolean) = awaitValue { c().takeIf { it } }

/** ChatViewModel against the stand-in; each test posts in a channel of its own. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ChatViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = ViewModelStore()
    private val n = System.nanoTime()
    private val ch = "t$n"
    private val other = "other-$n"
    private lateinit var vm: ChatViewModel

    @Before fun start() {
        vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[ChatViewModel::class.java]
        vm.selectChannel(ch)
    }

    @After fun stop() {
        for (u in listOf("a", "b", "c")) db("DELETE", "moderation/muted/t-$u$n")
        store.clear()
    }

    private fun postAs(uid: String, text: String) =
        db("POST", "channels/$ch/messages", JSONObject().put("uid", uid).put("name", "Other").put("text", text)
            .put("ts", System.currentTimeMillis()).toString())
    private fun arrived(text: String) = awaitValue { vm.messages.value.find { it.text == text } }
    private fun cooldown() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))

    @Test fun replyCarriesItsQuote() {
        postAs(other, "question $n")
        val q = arrived("question $n")
        vm.startReply(q)
        vm.send("answer $n")
        val a = arrived("answer $n")
        assertEquals(listOf(q.id, "Other", "question $n"), listOf(a.replyTo, a.replyName, a.replyText))
        assertEquals(null, vm.ui.value.replyTo)
    }

    @Test fun reactionTogglesOnThenOff() {
        postAs(other, "react $n")
        vm.react(arrived("react $n"), "🔥")
        val on = awaitValue { vm.messages.value.find { it.text == "react $n" && it.reactions?.get(vm.myUid) == "🔥" } }
        vm.react(on, "🔥")
        until { vm.messages.value.any { it.text == "react $n" && it.reactions == null } }
        assertEquals(listOf("🔥"), vm.recentEmojis.value)
    }

    @Test fun stickerGifAndAttachmentAreSent() {
        vm.send("x $n"); arrived("x $n")
        vm.sendEmoji("fire") // still in cooldown: dropped
        cooldown(); vm.sendEmoji("fire")
        awaitValue { vm.messages.value.find { it.emojiKey == "fire" } }
        cooldown(); vm.sendGif("https://tenor.googleapis.com/gifs/cat.gif")
        awaitValue { vm.messages.value.find { it.attachMime == "image/gif" && it.attachUrl!!.endsWith("cat.gif") } }
        assertEquals(1, vm.messages.value.count { it.emojiKey == "fire" })
        cooldown()
        val f = File(app.cacheDir, "notes.txt").apply { writeText("notes $n") }
        vm.sendAttachment(Uri.fromFile(f))
        val url = awaitValue { vm.messages.value.firstNotNullOfOrNull { m -> m.attachUrl?.takeIf { it.startsWith("https://functions.example/files/") } } }
        http.newCall(Request.Builder().url(url).build()).execute().use { assertEquals("notes $n", it.body!!.string()) }
        assertFalse(vm.ui.value.uploadError)
    }

    @Test fun tooBigFileIsRefused() {
        val f = File(app.cacheDir, "big.bin").apply { writeBytes(ByteArray(ChatViewModel.MAX_FILE_BYTES + 1)) }
        vm.sendAttachment(Uri.fromFile(f))
        until { !vm.ui.value.uploading }
        assertTrue(vm.ui.value.fileTooBig && vm.ui.value.uploadError)
    }

    @Test fun profanityWarnsTwiceThenMutesForAnHour() {
        for (s in 1..2) { vm.send("gago ka"); assertEquals(app.getString(R.string.chat_filter_warn, s, 3), vm.alert.value) }
        vm.send("T4ng1na")
        assertEquals(app.getString(R.string.chat_filter_muted), vm.alert.value)
        vm.send("clean $n")
        assertEquals(app.getString(R.string.chat_filter_muted_wait, 60), vm.alert.value)
        assertEquals(0, vm.identity.profanityStrikes)
    }

    @Test fun blockHidesTheUsersMessages() {
        postAs(other, "spam $n")
        arrived("spam $n")
        vm.block(other)
        until { vm.messages.value.none { it.uid == other } }
        vm.unblock(other)
        arrived("spam $n")
    }

    @Test fun channelsSwitchAndAnAdminOnlyOneRefusesANonAdmin() {
        postAs(other, "here $n")
        arrived("here $n")
        assertTrue(vm.canPost.value)
        vm.selectChannel("giveaways")
        until { !vm.canPost.value && vm.messages.value.none { it.text == "here $n" } }
        vm.selectChannel(ch)
        arrived("here $n")
        assertTrue(vm.canPost.value)
    }

    @Test fun chimePlaysOnlyForAnotherUsersMessage() {
        val pool = SoundFx::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(SoundFx) as SoundPool
        shadowOf(pool).notifyResourceLoaded(R.raw.msg_pop, true)
        postAs(other, "first $n"); arrived("first $n") // sets the baseline: history never chimes
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.msg_pop))
        postAs(other, "second $n"); arrived("second $n")
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.msg_pop))
        shadowOf(pool).clearPlayed()
        vm.send("mine $n"); arrived("mine $n")
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.msg_pop))
    }

    @Test fun streamTreeAppliesPutAndPatchEvents() {
        val (a, b, c) = listOf("a", "b", "c").map { "t-$it$n" }
        db("PATCH", "moderation/muted", """{"$a":{"by":"t"},"$b":{"by":"t"}}""")
        until { vm.muted.value.containsAll(listOf(a, b)) }
        db("PATCH", "moderation/muted", """{"$a":null}""")
        until { a !in vm.muted.value && b in vm.muted.value }
        db("PUT", "moderation/muted/$c", """{"by":"t"}""")
        until { c in vm.muted.value }
        db("DELETE", "moderation/muted/$b")
        until { b !in vm.muted.value && c in vm.muted.value }
    }
}
