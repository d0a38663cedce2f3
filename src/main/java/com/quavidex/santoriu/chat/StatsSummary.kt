/*
 * Holds four counts, each defaulting to zero when not supplied.
 */
package com.quavidex.santoriu.chat

data class StatsSummary(val total: Int = 0, val active7d: Int = 0, val inactive7d: Int = 0, val online: Int = 0)
