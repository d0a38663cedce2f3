package com.quavidex.santoriu

import android.app.Application
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.quavidex.santoriu.chat.ChatChannels
import com.quavidex.santoriu.chat.ChatMessage
import com.quavidex.santoriu.ui.ChatScreen
import com.quavidex.santoriu.ui.scrollToLatest
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Chat tab as a user drives it. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ChatScreenTest {
    @get:Rule val rule = createComposeRule()
    private val store = ViewModelStore()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm by lazy { ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[ChatViewModel::class.java] }

    @After fun stop() = store.clear()

    @Test fun typedMessageIsSentAndListed() {
        vm.identity.name = "Tester"; vm.identity.avatarUrl = "https://functions.example/files/x/a.jpg" // a profile
        vm.closeProfileSetup(); vm.closeRules(); vm.selectChannel("t${System.nanoTime()}")
        rule.setContent { ChatScreen(vm) }
        rule.onNodeWithText(app.getString(R.string.chat_empty)).assertExists()
        val text = "from the screen ${System.nanoTime()}"
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Tester").assertExists()
    }

    @Test fun channelRulesStartOpenUntilClosedAndTheRulesDialogOpensAgain() {
        vm.closeProfileSetup(); vm.closeRules()
        rule.setContent { ChatScreen(vm) }
        val first = "• " + app.getString(ChatChannels.byId(vm.channel.value).rules.first())
        rule.onNodeWithText(first).assertExists() // open on the first visit
        rule.onNodeWithText(app.getString(R.string.chat_channel_rules)).performClick()
        rule.onNodeWithText(first).assertDoesNotExist()
        assertTrue(vm.rulesBannerSeen)
        rule.onNodeWithText(app.getString(R.string.chat_channel_rules)).performClick()
        rule.onNodeWithText(app.getString(R.string.chat_rules_title)).performClick()
        assertTrue(vm.ui.value.showRules)
    }

    @Test fun scrollToLatestOfAnEmptyConversationStaysPut() {
        var done = false
        rule.setContent {
            val listState = rememberLazyListState()
            LazyColumn(state = listState) {}
            LaunchedEffect(Unit) { scrollToLatest(listState, mutableStateOf(emptyList<ChatMessage>())); done = true }
        }
        rule.waitUntil(5_000) { done }
    }
}
