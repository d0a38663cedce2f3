package com.quavidex.santoriu

import com.quavidex.santoriu.storage.ShizukuStatus

/**
 * Everything the four tabs show. mode is the Setup index (0 legacy files, 1 SAF folder grant,
 * 2 Shizuku); step is the R.string.op_* of an apply in progress, or null.
 */
data class UiState(
    val catalog: CatalogState = CatalogState.Loading,
    val effects: EffectsState = EffectsState.Loading,
    val message: String? = null,
    val mode: Int = 0,
    val safGranted: Boolean = false,
    val shizuku: ShizukuStatus = ShizukuStatus.NOT_INSTALLED,
    val ready: Boolean = false,
    val step: Int? = null,
    val installedIds: Set<String> = emptySet(),
)
