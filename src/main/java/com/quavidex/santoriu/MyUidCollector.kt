package com.quavidex.santoriu

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each incoming uid set to whether it contains the repository's
 * own uid, and forwards that to [collector].
 */
internal class MyUidCollector(
    private val collector: FlowCollector<Boolean>,
    private val model: ChatViewModel,
) : FlowCollector<Set<String>> {
    override suspend fun emit(uids: Set<String>) {
        // Emits once per upstream set, repeating equal values without deduplication.
        collector.emit(model.repo.myUid in uids)
    }
}
