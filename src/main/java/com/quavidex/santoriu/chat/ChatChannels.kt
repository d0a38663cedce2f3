/*
 * Fixed tables behind the chat screens: the channel list with its admin-only flag and rules,
 * sticker keys with their drawables, the emoji picker's categories, an image URL for any emoji,
 * and the hero avatars. Lookups by channel id or avatar index never fail: an unknown channel falls
 * back to the first entry, and an avatar index wraps around the list. FlamingAvatar and adminRing
 * draw an avatar with the admin's ring on top of these tables.
 */
package com.quavidex.santoriu.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quavidex.santoriu.R
import com.quavidex.santoriu.ui.theme.dangerRed
import com.quavidex.santoriu.ui.theme.gold
import com.quavidex.santoriu.ui.theme.warnAmber

/** A chat room; [rules] are string ids shown under chat_channel_rules. */
data class ChatChannel(val id: String, val adminOnly: Boolean, val rules: List<Int>)

object ChatChannels {
    /**
     * The map appends rule_no_cheats to every channel, so each shows four rules with that one
     * last; general must stay first because byId falls back to ALL[0].
     */
    val ALL = listOf(
        ChatChannel("general", false, listOf(R.string.rule_general_1, R.string.rule_general_2, R.string.rule_general_3)),
        // "Giveaways are posted by admins only."
        ChatChannel("giveaways", true, listOf(R.string.rule_giveaways_1, R.string.rule_giveaways_2, R.string.rule_giveaways_3)),
        ChatChannel("scripts", false, listOf(R.string.rule_scripts_1, R.string.rule_scripts_2, R.string.rule_scripts_3)),
        ChatChannel("selfsupport", false, listOf(R.string.rule_selfsupport_1, R.string.rule_selfsupport_2, R.string.rule_selfsupport_3)),
        // Users report downtime here, so everyone may post.
        ChatChannel("server", false, listOf(R.string.rule_server_1, R.string.rule_server_2, R.string.rule_server_3)),
        ChatChannel("survey", false, listOf(R.string.rule_survey_1, R.string.rule_survey_2, R.string.rule_survey_3)),
        ChatChannel("temu", false, listOf(R.string.rule_temu_1, R.string.rule_temu_2, R.string.rule_temu_3)),
    ).map { it.copy(rules = it.rules + R.string.rule_no_cheats) }

    /** Unknown ids fall back to general. */
    fun byId(id: String): ChatChannel = ALL.firstOrNull { it.id == id } ?: ALL[0]
}

/**
 * key is what a sticker message carries; drawable is the resource drawn for it.
 */
data class EmojiSticker(val key: String, val drawable: Int)

/** The 8 sticker messages (ChatMessage.emojiKey). */
object Emojis {
    val LIST: List<EmojiSticker> = listOf(
        EmojiSticker("thumbsup", R.drawable.emoji_thumbsup), EmojiSticker("heart", R.drawable.emoji_heart),
        EmojiSticker("joy", R.drawable.emoji_joy), EmojiSticker("fire", R.drawable.emoji_fire),
        EmojiSticker("wow", R.drawable.emoji_wow), EmojiSticker("cry", R.drawable.emoji_cry),
        EmojiSticker("party", R.drawable.emoji_party), EmojiSticker("hundred", R.drawable.emoji_hundred),
    )
}

/** Emoji picker categories; each tab shows [Category.symbol]. */
object UnicodeEmojis {
    data class Category(val symbol: String, val emojis: List<String>)

    /**
     * Splits on single spaces only, so a multi-code-point emoji, such as a sign with a variation
     * selector, stays one entry; a double space would add an empty entry.
     */
    private fun cat(symbol: String, emojis: String) = Category(symbol, emojis.split(" "))

    /**
     * The symbol of each tab repeats the first emoji of its list.
     */
    val CATEGORIES: List<Category> = listOf(
        cat("😀", "😀 😃 😄 😁 😆 😅 😂 🤣 😊 😇 🙂 😉 😍 🥰 😘 😋 😜 🤪 😎 🤩 🥳 😏 😢 😭 😡 😱 🤔 😴"),
        cat("👍", "👍 👎 👌 ✌️ 🤞 🤟 🤘 👏 🙌 🙏 💪 👋 🤝 ✋ 👊 ☝️ 👉 👈 👀 🫶"),
        cat("❤️", "❤️ 🧡 💛 💚 💙 💜 🖤 🤍 💔 💕 💖 💯 🔥 ✨ ⭐ 🌟 💥 💫 🎉 🎊"),
        cat("🐶", "🐶 🐱 🐭 🐰 🦊 🐻 🐼 🐯 🦁 🐮 🐷 🐸 🐵 🐔 🐧 🐦 🦄 🐉 🐍 🦋"),
        cat("🍔", "🍔 🍕 🍟 🌭 🍗 🍜 🍣 🍩 🍪 🎂 🍰 🍫 🍿 🍎 🍉 🍓 🍌 ☕ 🧋 🍺"),
        cat("🎮", "🎮 🕹️ 🏆 🥇 🎯 ⚔️ 🛡️ 🏹 👑 💎 💰 🎁 📱 💻 🔧 ⚡ 🚀 🎵 📢 ✅"),
    )
}

/** Apple-style emoji images from emoji-datasource-apple (file name: the code points in lower-case hex, '-'-joined). */
object AppleEmoji {
    /**
     * A fixed 64-pixel image set; url appends the file name.
     */
    private const val BASE = "https://cdn.jsdelivr.net/npm/emoji-datasource-apple@15.1.2/img/apple/64/"

    /**
     * Each code point becomes unpadded lower-case hex joined by '-': "👍" (U+1F44D) gives
     * 1f44d.png, and "✌️" (U+270C U+FE0F) gives 270c-fe0f.png.
     */
    fun url(emoji: String): String =
        BASE + emoji.codePoints().toArray().joinToString("-") { Integer.toHexString(it) } + ".png"
}

/** The 20 hero avatars, indexed by ChatMessage.avatar / Identity.avatar (BuildConfig.ADMIN_AVATAR = 0). */
val HERO_AVATARS = listOf(
    R.drawable.hero_aldous, R.drawable.hero_alucard, R.drawable.hero_argus, R.drawable.hero_chou,
    R.drawable.hero_eudora, R.drawable.hero_fanny, R.drawable.hero_franco, R.drawable.hero_granger,
    R.drawable.hero_gusion, R.drawable.hero_hayabusa, R.drawable.hero_kagura, R.drawable.hero_karina,
    R.drawable.hero_lancelot, R.drawable.hero_layla, R.drawable.hero_ling, R.drawable.hero_miya,
    R.drawable.hero_nana, R.drawable.hero_saber, R.drawable.hero_tigreal, R.drawable.hero_zilong,
)

/** The admin's ring: a flame of gold, amber and red. */
internal fun Modifier.adminRing(admin: Boolean): Modifier = if (!admin) this else
    border(2.dp, Brush.sweepGradient(listOf(gold, warnAmber, dangerRed, warnAmber, gold)), CircleShape).padding(2.dp)

/** A round hero avatar; the admin's is ringed in flame. Out-of-range indexes wrap. */
@Composable
fun FlamingAvatar(avatar: Int, size: Dp, admin: Boolean) {
    // floorMod maps any index into 0..19, negatives too: -1 gives the last avatar and 20 the
    // first. The ring comes after size and before clip, so its 2 dp border and padding sit inside
    // the size, and the picture is clipped inside them.
    Image(
        painterResource(HERO_AVATARS[Math.floorMod(avatar, HERO_AVATARS.size)]), null,
        Modifier.size(size).adminRing(admin).clip(CircleShape), contentScale = ContentScale.Crop
    )
}
