/*
 * Reports a null content type for every index, after indexing items, which throws past its end.
 */
package com.quavidex.santoriu.ui

import com.quavidex.santoriu.chat.ChatMessage

internal class ChatItemContentType(
    private val items: List<ChatMessage>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
