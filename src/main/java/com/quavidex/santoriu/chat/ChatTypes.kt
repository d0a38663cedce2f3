package com.quavidex.santoriu.chat

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/** Base of the backend's HTTP functions (upload_file). */
const val FUNCTIONS_BASE_URL = "https://functions.example/"

/** Whether the calling coroutine is still active, for the stream loops. */
suspend fun currentCoroutineActive(): Boolean = currentCoroutineContext().isActive

enum class ConnState { CONNECTING, ONLINE, OFFLINE }

data class ChatProfile(val name: String, val avatar: Int, val avatarUrl: String?)

data class Gif(val previewUrl: String?, val sendUrl: String)
