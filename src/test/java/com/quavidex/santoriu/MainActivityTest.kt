package com.quavidex.santoriu

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import android.os.Looper.getMainLooper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import com.quavidex.santoriu.chat.Identity
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.runners.MethodSorters
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the gate test advances the clock: it runs last
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val url by lazy { "https://chat-db.example/moderation/banned/${Identity(compose.activity).uid}.json" }

    private fun call(method: String, body: String?) =
        OkHttpClient().newCall(Request.Builder().url(url).method(method, body?.toRequestBody()).build()).execute().close()

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { shadowOf(getMainLooper()).idle(); compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The first screen is the unlock gate, shown while the catalog loads for its gallery; its steps open the tabs. */
    @Test fun startPassesTheGatesIntoTheApp() {
        waitFor("Unlock the skins")
        val vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        compose.waitUntil(10_000) { shadowOf(getMainLooper()).idle(); vm.ui.value.catalog is CatalogState.Loaded }
        listOf("1. Sign up on Temu", "2. Accept the invite", "3. Open the claim link").forEach {
            compose.onNodeWithText(it).performClick()
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5))
        }
        waitFor(compose.activity.getString(R.string.skins_search))
        compose.onNodeWithText(compose.activity.getString(R.string.tab_setup)).assertExists()
    }

    @Test fun bannedUidSeesOnlyBanScreen() {
        waitFor("Unlock the skins")
        call("PUT", """{"by":"test","ts":1}""")
        waitFor(compose.activity.getString(R.string.banned_title))
        compose.onNodeWithText("Unlock the skins").assertDoesNotExist()
    }

    @After fun unban() = call("DELETE", null)
}
