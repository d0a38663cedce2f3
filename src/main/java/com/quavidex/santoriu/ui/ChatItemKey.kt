/*
 * Supplies list item keys by passing each index and its message to key.
 */
package com.quavidex.santoriu.ui

import com.quavidex.santoriu.chat.ChatMessage

internal class ChatItemKey(
    private val key: (Int, ChatMessage) -> Any,
    private val items: List<ChatMessage>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
