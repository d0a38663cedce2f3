package com.quavidex.santoriu.chat

/**
 * Lightweight profanity/slur filter — bundled word list, no network call.
 *
 * Matching:
 *  - Text is normalized (lowercase, leetspeak de-obfuscation, repeat-collapse) so
 *    "B0b0", "T4ng1na" and "putaaangaaa" all match.
 *  - Short roots (< 5 chars after normalization) are matched as WHOLE normalized
 *    tokens only -> "bobo" flags "bobo" but NOT "bob".
 *  - Longer roots (>= 5 chars) are matched as substrings -> catches
 *    forms like "putangina"/"tanginamo" and leetspeak "T4ng1na".
 */
object Profanity {

    private val RAW = listOf(
        // Filipino / Taglish
        "putangina", "tangina", "putang", "puta", "gago", "gaga", "tanga", "bobo",
        "ulol", "tarantado", "hindot", "kupal", "pakyu", "pakshet", "bwisit",
        "buwisit", "peste", "inutil", "siraulo", "lintik", "punyeta", "bilat",
        "kantot", "jakol", "burat", "pekpek", "leche", "letche", "tanginamo",
        "gagantotina",
        // English
        "fuck", "shit", "bitch", "asshole", "dick", "pussy", "cunt", "motherfucker",
        "bastard", "whore", "slut", "nigger", "nigga", "faggot", "retard",
    )

    // Leetspeak -> letter.
    private val LEET = mapOf(
        '@' to 'a', '4' to 'a', '0' to 'o', '1' to 'i', '!' to 'i',
        '3' to 'e', '$' to 's', '5' to 's', '7' to 't',
    )

    /** Lowercase, de-obfuscate leetspeak, collapse >=2 consecutive repeats ("putaaa"). */
    private fun norm(raw: String): String {
        val sb = StringBuilder()
        // A space is never a letter, so the first letter is always kept.
        var prev = ' '
        for (c0 in raw.lowercase()) {
            // Leet mapping runs after lowercasing; characters absent from LEET pass through
            // unchanged.
            val c = LEET[c0] ?: c0
            // Everything else outside a-z is dropped, and prev only tracks letters, so "p.u.u"
            // normalizes to "pu".
            if (c in 'a'..'z') {
                if (c != prev) sb.append(c)
                prev = c
            }
        }
        return sb.toString()
    }

    // Roots split by normalized length:
    //  - exact: short roots, whole-token only
    //  - substring: longer roots, inside any token  ("putangina", "T4ng1na")
    // Both are derived from RAW, so every root lands in exactly one of the two.
    private val EXACT = RAW.map { norm(it) }.filter { it.length <= 4 }.toSet()
    private val SUBSTR = RAW.map { norm(it) }.filter { it.length >= 5 }

    /** True if [text] contains a profanity/slur match. Blank text returns false. */
    fun isProfane(text: String): Boolean {
        if (text.isBlank()) return false
        // Letters, digits and @ ! $ stay inside a token so leetspeak survives splitting; "T4ng1na"
        // normalizes to "tangina".
        return text.split(Regex("[^\\p{L}\\p{N}@!\$]+")).any { tok ->
            val n = norm(tok)
            // Example: "putaaangaaa" normalizes to "putanga", which contains the root "putang".
            // Tokens under three letters never match.
            n.length >= 3 && (n in EXACT || SUBSTR.any { n.contains(it) })
        }
    }
}
