package com.quavidex.santoriu.chat

import kotlinx.serialization.Serializable

/** A chat poll: question, options and a vote count per key. */
@Serializable
data class Poll(
    val question: String = "",
    val options: List<String> = emptyList(),
    val votes: Map<String, Int>? = null,
    val ts: Long = 0,
)
