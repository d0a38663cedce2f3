/*
 * Click handler that passes the Gif's send URL, not its preview URL, to onPick.
 */
package com.quavidex.santoriu.ui

import com.quavidex.santoriu.chat.Gif

internal class GifPickClick(
    private val onPick: (String) -> Unit,
    private val gif: Gif
) : () -> Unit {
    override fun invoke() = onPick(gif.sendUrl)
}
