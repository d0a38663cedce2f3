/*
 * Suspends while animating the list to the given item index.
 */
package com.quavidex.santoriu.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToIndex(listState: LazyListState, index: Int) {
    listState.animateScrollToItem(index)
}
