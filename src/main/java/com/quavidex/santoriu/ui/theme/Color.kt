package com.quavidex.santoriu.ui.theme

import androidx.compose.ui.graphics.Color

/** The app's palette: a dark background with emerald accents. */
val bg = Color(0xFF0E1116)
val surface1 = Color(0xFF161B22)
val surface2 = Color(0xFF1F2630)
val textPrimary = Color(0xFFE6EDF3)
val textSecondary = Color(0xFF9AA4B2)
val emerald = Color(0xFF10B981)
val gold = Color(0xFFF5C542)
val dangerRed = Color(0xFFEF4444)
val warnAmber = Color(0xFFF59E0B)
