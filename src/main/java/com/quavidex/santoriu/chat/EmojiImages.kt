package com.quavidex.santoriu.chat

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import coil.compose.AsyncImage

/** Renders an emoji glyph as a Twemoji image. */
@Composable
fun TwemojiImage(emoji: String, size: Dp, modifier: Modifier = Modifier) {
    // With no content description, accessibility services skip the image; the size is applied
    // after the caller's modifier.
    AsyncImage(
        model = Twemoji.url(emoji),
        contentDescription = null,
        modifier = modifier.size(size)
    )
}

/** Renders an emoji glyph as an Apple-style emoji image. */
@Composable
fun AppleEmojiImage(emoji: String, size: Dp, modifier: Modifier = Modifier) {
    // Same layout as TwemojiImage; only the URL source differs.
    AsyncImage(
        model = AppleEmoji.url(emoji),
        contentDescription = null,
        modifier = modifier.size(size)
    )
}
