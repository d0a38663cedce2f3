package com.quavidex.santoriu.chat

/**
 * Maps an emoji string to the Twemoji 72x72 PNG URL (jdecked/twemoji CDN). Twemoji filenames are the
 * code points joined by '-', with the FE0F (variation selector) stripped EXCEPT when the emoji
 * contains ZWJ (0x200D) — then all code points are kept.
 */
object Twemoji {
    private const val BASE = "https://cdn.jsdelivr.net/gh/jdecked/twemoji@15.1.0/assets/72x72/"
    private const val ZWJ = 0x200D
    private const val VARIATION_SELECTOR = 0xFE0F

    fun url(emoji: String): String {
        // Uses code points, not chars, so U+1F600 is one part, "1f600".
        val cps = emoji.codePoints().toArray().toList()
        val hasZwj = cps.contains(ZWJ)
        // FE0F is dropped only when no ZWJ is present, so U+2764 U+FE0F gives "2764"; hex is
        // lowercase.
        val parts = cps.filter { hasZwj || it != VARIATION_SELECTOR }.map { Integer.toHexString(it) }
        return BASE + parts.joinToString("-") + ".png"
    }
}
