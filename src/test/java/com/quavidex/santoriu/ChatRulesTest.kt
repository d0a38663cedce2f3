package com.quavidex.santoriu

import com.quavidex.santoriu.chat.Profanity
import com.quavidex.santoriu.chat.Twemoji
import org.junit.Assert.assertEquals
import org.junit.Test

/** Pure chat rules: the profanity filter and Twemoji file names. */
class ChatRulesTest {
    @Test fun profanityFilter() {
        val profane = listOf("Bobo ka", "T4ng1na", "putaaangaaa", "xxputanginaxx", "FUCK this", "g@go", "you \$hit")
        val clean = listOf("", "   ", "bob", "bobolink", "Scunthorpe", "p.u.t.a", "class", "good game!")
        assertEquals(profane.map { true } + clean.map { false }, (profane + clean).map(Profanity::isProfane))
    }

    @Test fun twemojiUrl() {
        val base = "https://cdn.jsdelivr.net/gh/jdecked/twemoji@15.1.0/assets/72x72/"
        assertEquals(
            listOf("1f600", "2764", "1f469-200d-1f4bb", "2764-fe0f-200d-1f525", "1f1f5-1f1ed").map { "$base$it.png" },
            listOf("😀", "❤️", "👩‍💻", "❤️‍🔥", "🇵🇭").map(Twemoji::url)
        )
    }
}
