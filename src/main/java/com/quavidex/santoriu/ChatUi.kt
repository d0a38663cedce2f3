/*
 * Holds the chat screen's dialog toggles, upload status and selected messages as one immutable
 * value, where every field defaults to false or null.
 */
package com.quavidex.santoriu

import com.quavidex.santoriu.chat.ChatMessage
import com.quavidex.santoriu.chat.StatsSummary

/**
 * Being a data class, one flag changes through copy(), leaving the other fields as they were.
 */
data class ChatUi(
    val showProfileSetup: Boolean = false,
    val replyTo: ChatMessage? = null,
    val viewingProfile: ChatMessage? = null,
    val uploading: Boolean = false,
    val uploadError: Boolean = false,
    val fileTooBig: Boolean = false,
    val isAdmin: Boolean = false,
    val showCreatePoll: Boolean = false,
    val showRules: Boolean = false,
    val showGifPicker: Boolean = false,
    val showStats: Boolean = false,
    val showBugReport: Boolean = false,
    val stats: StatsSummary? = null,
)
