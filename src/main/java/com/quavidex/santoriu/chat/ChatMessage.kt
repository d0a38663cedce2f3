/*
 * Holds one chat message, with optional reply, attachment, emoji and per-user reaction fields, as
 * a serializable value whose id stays outside the serialized form.
 */
package com.quavidex.santoriu.chat

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Every property has a default, so records with missing fields still decode.
 */
@Serializable
data class ChatMessage(
    val uid: String = "",
    val name: String = "",
    val avatar: Int = 0,
    val avatarUrl: String? = null,
    val text: String = "",
    val ts: Long = 0L,
    val replyTo: String? = null,
    val replyName: String? = null,
    val replyText: String? = null,
    val attachUrl: String? = null,
    val attachName: String? = null,
    val attachMime: String? = null,
    val emojiKey: String? = null,
    // Реакции: userId -> emoji
    val reactions: Map<String, String>? = null,
) {
    // id НЕ десериализуем
    @Transient var id: String = ""
}
