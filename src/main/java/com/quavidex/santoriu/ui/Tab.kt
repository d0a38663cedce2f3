package com.quavidex.santoriu.ui

/** The four bottom-bar tabs of SantoryuApp. */
enum class Tab { DASHBOARD, EFFECTS, CHAT, SETUP }
