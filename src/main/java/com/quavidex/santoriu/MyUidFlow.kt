package com.quavidex.santoriu

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow used by [ChatViewModel] that emits, for every upstream uid set,
 * whether the local user's uid is part of it.
 */
internal class MyUidFlow(
    private val governorUids: Flow<Set<String>>,
    private val model: ChatViewModel,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect starts its own collection of governorUids and suspends until it completes.
        governorUids.collect(MyUidCollector(collector, model))
    }
}
