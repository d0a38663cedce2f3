package com.quavidex.santoriu.engine

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.drareren.injector.enums.InjectType
import com.quavidex.santoriu.model.InstalledSkin
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Persisted engine settings: the access mode, the granted SAF tree and the installed records. */
object Config {
    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        sp = context.applicationContext.getSharedPreferences("santoryu_engine", Context.MODE_PRIVATE)
    }

    /** Setup's mode index: 0 legacy files, 1 SAF folder grant, 2 Shizuku. */
    var mode: Int
        get() = sp.getInt("mode", 0)
        set(v) { sp.edit().putInt("mode", v).apply() }

    val injectType: InjectType
        get() = when (mode) {
            // the granted tree decides the SAF path form: Android/\u2060data (picked on Android 13+) or Android/data
            1 -> if (treeUri?.let(Uri::decode)?.contains('\u2060') == true) InjectType.NEW_PERMISSION else InjectType.OLD_PERMISSION
            2 -> InjectType.SHIZUKU
            else -> InjectType.LEGACY
        }

    var treeUri: String?
        get() = sp.getString("tree_uri", null)
        set(v) { sp.edit().putString("tree_uri", v).apply() }

    var installed: List<InstalledSkin>
        get() = sp.getString("installed", null)?.let { runCatching { Json.decodeFromString<List<InstalledSkin>>(it) }.getOrNull() } ?: emptyList()
        set(v) { sp.edit().putString("installed", Json.encodeToString(v)).apply() }
}
