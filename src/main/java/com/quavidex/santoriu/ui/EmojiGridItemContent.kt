/*
 * Draws one emoji cell for a lazy grid. The entry at the given index is cast to a string and drawn
 * as an image in a 40dp rounded square. A click passes that string to onAppendEmoji through
 * AppendEmoji.
 */
package com.quavidex.santoriu.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.quavidex.santoriu.chat.TwemojiImage

internal class EmojiGridItemContent(
    private val items: List<Any>,
    private val onAppendEmoji: (String) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // A non-string entry throws ClassCastException, and an out-of-range index throws
        // IndexOutOfBoundsException.
        val emoji = items[index] as String
        // Clipping before clickable keeps the click area inside the 10dp rounded corners.
        Box(
            modifier =
                Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = AppendEmoji(onAppendEmoji, emoji)),
            contentAlignment = Alignment.Center,
        ) {
            TwemojiImage(emoji = emoji, size = 26.dp)
        }
    }
}
