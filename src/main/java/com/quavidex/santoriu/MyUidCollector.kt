package com.quavidex.santoriu

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each incoming uid set to whether it contains the repository's
 * own uid, and forwards that to [cts].
 */
internal class MyUidCollector(
    private val cts: FlowCollector<Boolean>,
    private val model: ChatViewModel,
) : FlowCollector<Set<String>> {
    override suspend fun emit(cuids: Set<String>) {
        // Emits once per upstream set, repeating equal values without deduplication.
        cts.emit(model.repo.myUid in cuids)
    }
}
