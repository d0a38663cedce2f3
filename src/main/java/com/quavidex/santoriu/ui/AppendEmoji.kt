/*
 * Callback object that hands its fixed emoji string to onAppendEmoji when invoked.
 */
package com.quavidex.santoriu.ui

internal class AppendEmoji(
    private val onAppendEmoji: (String) -> Unit,
    private val emoji: String
) : () -> Unit {
    override fun invoke() {
        onAppendEmoji(emoji)
    }
}
