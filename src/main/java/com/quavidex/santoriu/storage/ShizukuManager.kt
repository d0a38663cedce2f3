package com.quavidex.santoriu.storage

import android.content.Context

enum class ShizukuStatus { NOT_INSTALLED, NOT_RUNNING, NEEDS_PERMISSION, READY }

/** Wraps the Shizuku API: status, permission, its app, and shell-privileged file access. */
object ShizukuManager {
    fun init(onStatusChanged: () -> Unit) { TODO() }
    fun destroy() { TODO() }
    fun status(context: Context): ShizukuStatus = TODO()
    fun requestPermission() { TODO() }
    fun openShizukuApp(context: Context) { TODO() }
    /** Reads a file with shell privileges; null when it does not exist. */
    fun readFile(path: String): ByteArray? = TODO()
    /** Writes a file with shell privileges, creating its folders. */
    fun writeFile(path: String, bytes: ByteArray) { TODO() }
}
