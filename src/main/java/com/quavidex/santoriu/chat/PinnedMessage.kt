package com.quavidex.santoriu.chat

import kotlinx.serialization.Serializable

/** A pinned chat message. */
@Serializable
data class PinnedMessage(val id: String = "", val name: String = "", val text: String = "")
