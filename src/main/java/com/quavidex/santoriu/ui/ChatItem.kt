/*
 * Renders the chat row at an index, comparing it with the previous message to choose a date
 * separator and compact layout, then wraps it in swipe-to-reply. Long press and image taps write
 * shared mutable states, while replies and reactions go to the view model.
 */
package com.quavidex.santoriu.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.quavidex.santoriu.ChatViewModel
import com.quavidex.santoriu.chat.ChatMessage

internal class ChatItem(
    private val items: List<ChatMessage>,
    private val vm: ChatViewModel,
    private val messagesState: State<List<ChatMessage>>,
    private val myUid: String,
    private val jumpToMessage: (String) -> Unit,
    private val sheetMsgState: MutableState<ChatMessage?>,
    private val fullImageState: MutableState<String?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val m = items[i]
        // Index 0 has no predecessor, so it always gets a separator.
        val prev = if (i > 0) messagesState.value[i - 1] else null
        val sameDay = prev != null && sameDay(prev.ts, m.ts)
        if (!sameDay) DateSeparator(m.ts)
        // The gap must be 0 to 300,000, so ts 1,000,000 then 1,200,000 is compact, but a smaller
        // later ts is not.
        val compact = prev != null && sameDay && prev.uid == m.uid &&
            (m.ts - prev.ts) in 0..300_000 && m.replyTo == null
        val isOwn = m.uid == myUid
        SwipeToReply(onReply = { vm.startReply(m) }) {
            MessageRow(
                m = m,
                isOwn = isOwn,
                myUid = myUid,
                compact = compact,
                onLongPress = { sheetMsgState.value = m },
                onReact = { vm.react(m, it) },
                onOpenImage = { fullImageState.value = it },
                onJumpTo = jumpToMessage
            )
        }
    }
}
