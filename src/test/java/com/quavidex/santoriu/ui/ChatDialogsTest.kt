package com.quavidex.santoriu.ui

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.quavidex.santoriu.BuildConfig
import com.quavidex.santoriu.ChatViewModel
import com.quavidex.santoriu.R
import com.quavidex.santoriu.chat.ChatMessage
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatDialogsTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val tag = System.nanoTime().toString()
    private val other = "t-other-$tag"
    private lateinit var vm: ChatViewModel
    private val sheet = mutableStateOf<ChatMessage?>(null)

    private fun db(method: String, path: String, body: String? = null) = OkHttpClient().newCall(
        Request.Builder().url("https://chat-db.example/$path.json")
            .method(method, body?.toRequestBody("application/json".toMediaType())).build()
    ).execute().use { it.body!!.string() }
    private fun s(res: Int) = app.getString(res)
    // The test runs on the main thread: the view model's coroutines resume only when its looper is idled.
    private fun until(cond: () -> Boolean) = rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    @Before fun start() {
        // A uid of its own, so this test's moderation and profile writes touch no one else's.
        app.getSharedPreferences("santoryu_chat", Context.MODE_PRIVATE).edit().putString("uid", "t-me-$tag").commit()
        vm = ChatViewModel(app)
        rule.setContent { ChatDialogs(vm, sheet, mutableStateOf(null)) }
    }

    @After fun stop() {
        db("DELETE", "moderation/muted/$other"); db("DELETE", "moderation/banned/$other")
        vm.repo.stop()
    }

    @Test fun adminPinsMutesBansAndDeletesFromTheSheet() {
        assertFalse(vm.unlockAdmin("wrong"))
        assertTrue(vm.unlockAdmin(BuildConfig.ADMIN_CODE))
        val text = "mod $tag"
        db("POST", "channels/general/messages", JSONObject().put("uid", other).put("name", "Other")
            .put("text", text).put("ts", System.currentTimeMillis()).toString())
        until { vm.messages.value.any { it.text == text } }
        val m = vm.messages.value.first { it.text == text }
        fun act(res: Int) { sheet.value = m; rule.onNodeWithText(s(res)).performScrollTo().performClick() }
        act(R.string.chat_pin); until { vm.pinned.value?.id == m.id }
        act(R.string.chat_unpin); until { vm.pinned.value == null }
        act(R.string.chat_mute_global); until { other in vm.muted.value }
        assertEquals(s(R.string.chat_muted_toast), ShadowToast.getTextOfLatestToast())
        act(R.string.chat_ban); until { other in vm.banned.value }
        act(R.string.chat_unmute_global); until { other !in vm.muted.value }
        act(R.string.chat_unban); until { other !in vm.banned.value }
        act(R.string.chat_delete); until { vm.messages.value.none { it.text == text } }
    }

    @Test fun pollCreatedInTheDialogIsVotedAndClosed() {
        vm.unlockAdmin(BuildConfig.ADMIN_CODE)
        vm.openCreatePoll()
        val q = "poll $tag"
        rule.onNodeWithText(s(R.string.chat_poll_question)).performTextInput(q)
        rule.onNodeWithText(s(R.string.chat_poll_option) + " 1").performTextInput("yes")
        rule.onNodeWithText(s(R.string.chat_poll_option) + " 2").performTextInput("no")
        click(s(R.string.chat_create))
        until { vm.poll.value?.question == q }
        db("PUT", "poll/votes/$other", "1")
        vm.vote(0)
        until { vm.repo.poll.value?.votes == mapOf(other to 1, vm.myUid to 0) }
        vm.closePoll(); until { vm.poll.value == null }
    }

    @Test fun statsLoadAndBugReportFromOwnCardIsStored() {
        vm.unlockAdmin(BuildConfig.ADMIN_CODE)
        vm.openStats()
        until { vm.ui.value.stats != null }
        rule.onNodeWithText(s(R.string.chat_stats_note)).assertExists()
        vm.closeStats()
        vm.viewProfile(ChatMessage(uid = vm.myUid, name = "me"))
        click(s(R.string.chat_report_bug))
        val text = "bug $tag"
        rule.onNodeWithText(s(R.string.chat_bug_hint)).performTextInput(text)
        click(s(R.string.chat_bug_send))
        until { rule.onAllNodes(hasText(s(R.string.chat_bug_thanks))).fetchSemanticsNodes().isNotEmpty() }
        val reports = JSONObject(db("GET", "reports"))
        assertTrue(reports.keys().asSequence().map { reports.getJSONObject(it) }
            .any { it.optString("type") == "bug" && it.optString("text") == text && it.optString("by") == vm.myUid })
    }

    @Test fun profileNeedsAPictureThenUploadsItAndLocks() {
        assertTrue(vm.ui.value.showProfileSetup)
        vm.saveProfile("Nina $tag", null, 3)
        until { vm.ui.value.uploadError }
        assertFalse(vm.profileLocked)
        vm.saveProfile("Nina $tag", byteArrayOf(1, 2, 3), 3)
        until { !vm.ui.value.showProfileSetup }
        assertTrue(vm.profileLocked)
        assertTrue(vm.myAvatarUrl!!.startsWith("https://functions.example/"))
        assertEquals("Nina $tag", JSONObject(db("GET", "users/${vm.myUid}")).getString("name"))
    }

    @Test fun blockedUserIsUnblockedFromTheOwnCard() {
        vm.block(other)
        vm.viewProfile(ChatMessage(uid = vm.myUid, name = "me"))
        rule.onNodeWithText(app.getString(R.string.chat_id, other)).assertExists()
        click(s(R.string.chat_unblock))
        assertFalse(vm.isBlocked(other))
    }

    @Test fun ownersCardCarriesTheOwnerMark() {
        vm.viewProfile(ChatMessage(uid = "dev-144d38de33914a988fba7cde", name = "Santoryu"))
        rule.onNodeWithText(s(R.string.chat_owner)).assertExists()
    }
}
