/*
 * Draws one Gif cell of a lazy grid as a cropped, rounded 120 dp preview tile that reports the
 * Gif's send URL when tapped.
 */
package com.quavidex.santoriu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.quavidex.santoriu.chat.Gif
import com.quavidex.santoriu.ui.theme.bg

@Composable
internal fun LazyGridItemScope.GifGridItem(
    index: Int,
    items: List<Gif>,
    onPick: (String) -> Unit
) {
    // The index must be within items, because the list is read directly.
    val gif = items[index]
    // The preview URL is shown, but GifPickClick delivers the send URL; clip comes before
    // background, so the background fill is rounded too.
    AsyncImage(
        model = gif.previewUrl,
        contentDescription = null,
        modifier = Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(12.dp))
            .background(bg).clickable(onClick = GifPickClick(onPick, gif)),
        contentScale = ContentScale.Crop
    )
}
