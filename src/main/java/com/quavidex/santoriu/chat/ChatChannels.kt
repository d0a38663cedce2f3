package com.quavidex.santoriu.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

data class ChatChannel(val id: String, val adminOnly: Boolean)

object ChatChannels {
    fun byId(id: String): ChatChannel = TODO()
}

data class EmojiSticker(val key: String, val drawable: Int)

object Emojis {
    val LIST: List<EmojiSticker> = emptyList()
}

object UnicodeEmojis {
    data class Category(val symbol: String, val emojis: List<String>)
}

object AppleEmoji {
    fun url(emoji: String): String = TODO()
}

@Composable
fun FlamingAvatar(avatar: Int, size: Dp, admin: Boolean) { }
