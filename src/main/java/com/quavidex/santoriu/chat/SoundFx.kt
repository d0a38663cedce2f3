/*
 * Loads one bundled notification sound into a shared SoundPool and plays it on request. blip stays
 * silent until the load started by init succeeds; release resets the state so init can build a
 * fresh pool.
 */
package com.quavidex.santoriu.chat

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.quavidex.santoriu.R

/**
 * Short sound effects. Plays a bundled blip once it has finished loading.
 */
object SoundFx {
    private var pool: SoundPool? = null
    private var blipId = 0
    private var loaded = false

    fun init(ctx: Context) {
        // Repeated calls keep the existing pool.
        if (pool != null) return
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val sp = SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attrs).build()
        // Status 0 means success; any other status keeps blip muted.
        sp.setOnLoadCompleteListener { _, _, status -> loaded = status == 0 }
        blipId = sp.load(ctx.applicationContext, R.raw.msg_pop, 1)
        pool = sp
    }

    fun blip() {
        if (!loaded) return
        pool?.play(blipId, 0.7f, 0.7f, 1, 0, 1f)
    }

    fun release() {
        pool?.release(); pool = null; loaded = false
    }
}
