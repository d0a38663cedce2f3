package com.quavidex.santoriu

import com.quavidex.santoriu.chat.ChatMessage
import com.quavidex.santoriu.chat.SoundFx

import kotlinx.coroutines.flow.FlowCollector

/**
 * Baseline-awareness over the *full, unfiltered* feed.
 *
 * The first emission only sets the baseline to its newest timestamp.
 * After that, only strictly newer arrivals from other users may
 * trigger sound.
 */
internal class SoundBaselineCollector(
    private val model: ChatViewModel
) : FlowCollector<List<ChatMessage>> {

    /**
     * An empty list yields 0L, so an empty first emission sets the baseline to zero.
     */
    override suspend fun emit(withJunk: List<ChatMessage>) {
        val newestTs = withJunk.maxOfOrNull { it.ts } ?: 0L
        // A negative baseline means unset: the first emission only records it and never plays
        // sound.
        if (model.soundBaselineTs < 0) {
            model.soundBaselineTs = newestTs
            return
        }
        // Advance the baseline only on forward movement.
        if (newestTs > model.soundBaselineTs) {
            // Must be computed before the baseline moves; compared against newestTs it would
            // always be false.
            val hasNewArrival = withJunk.any {
                it.ts > model.soundBaselineTs && it.uid != model.myUid
            }
            // Example: baseline 100, arrivals at 90 and 120 → baseline becomes 120.
            model.soundBaselineTs = newestTs
            if (hasNewArrival && model.identity.soundEnabled) {
                SoundFx.blip()
            }
        }
    }
}
