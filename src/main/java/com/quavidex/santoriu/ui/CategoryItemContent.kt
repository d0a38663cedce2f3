/*
 * Draws one emoji category tab for a lazy list. The entry at the given index is cast to a category
 * and drawn as its symbol in a 38dp circle. The tab is highlighted when its index equals what
 * selectedCategoryIndex reads from the shared state. A click goes to a SelectCategory built from
 * this index and that same state.
 */
package com.quavidex.santoriu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.quavidex.santoriu.chat.TwemojiImage
import com.quavidex.santoriu.chat.UnicodeEmojis
import com.quavidex.santoriu.ui.theme.bg
import com.quavidex.santoriu.ui.theme.emerald

internal class CategoryItemContent(
    private val items: List<Any>,
    private val categoryIndex: MutableState<Int>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast is checked at runtime: a non-category entry throws ClassCastException, and an
        // index outside items throws IndexOutOfBoundsException.
        val category = items[index] as UnicodeEmojis.Category
        val selected = index == selectedCategoryIndex(categoryIndex)
        // A selected tab gets a 22% emerald fill and the others a half-transparent background;
        // clip comes first so the fill and the click area both follow the circle.
        Box(
            modifier =
                Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(if (selected) emerald.copy(alpha = 0.22f) else bg.copy(alpha = 0.5f))
                    .clickable(onClick = SelectCategory(index, categoryIndex)),
            contentAlignment = Alignment.Center,
        ) {
            TwemojiImage(emoji = category.symbol, size = 22.dp)
        }
    }
}
