package com.quavidex.santoriu

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.quavidex.santoriu.chat.Identity
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannedGateTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val url by lazy { "https://chat-db.example/moderation/banned/${Identity(compose.activity).uid}.json" }

    private fun call(method: String, body: String?) =
        OkHttpClient().newCall(Request.Builder().url(url).method(method, body?.toRequestBody()).build()).execute().close()

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun bannedUidSeesOnlyBanScreen() {
        waitFor("Unlock the skins")
        call("PUT", """{"by":"test","ts":1}""")
        waitFor(compose.activity.getString(R.string.banned_title))
        compose.onNodeWithText("Unlock the skins").assertDoesNotExist()
    }

    @After fun unban() = call("DELETE", null)
}
