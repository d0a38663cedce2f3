package com.quavidex.santoriu

import com.quavidex.santoriu.chat.ChatMessage

/**
 * Apply the three "hide from this device" sets — [blockedUids],
 * [hiddenUids], and [hiddenAwayUids] — to the unfiltered message
 * list. Pure (no shared state).
 */
internal fun filterMessages(
    withJunk: List<ChatMessage>,
    blockedUids: Set<String>,
    hiddenUids: Set<String>,
    hiddenAwayUids: Set<String>,
): List<ChatMessage> {
    val hidden = blockedUids + hiddenUids + hiddenAwayUids
    // With no hidden uids the same list is returned rather than a filtered copy.
    return if (hidden.isEmpty()) withJunk else withJunk.filter { it.uid !in hidden }
}
