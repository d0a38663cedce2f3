package com.quavidex.santoriu.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.quavidex.santoriu.chat.ChatMessage

/**
 * Animates to the final message, at index size minus one (the top while there is none).
 */
internal suspend fun scrollToLatest(listState: LazyListState, messages: State<List<ChatMessage>>) {
    listState.animateScrollToItem(messages.value.lastIndex.coerceAtLeast(0))
}
