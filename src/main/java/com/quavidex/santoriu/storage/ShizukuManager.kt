package com.quavidex.santoriu.storage

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import java.io.File
import rikka.shizuku.Shizuku

enum class ShizukuStatus { NOT_INSTALLED, NOT_RUNNING, NEEDS_PERMISSION, READY }

/** Wraps the Shizuku API: status, permission, its app, and shell-privileged file access. */
object ShizukuManager {
    const val REQUEST_CODE = 4201
    private const val PACKAGE = "moe.shizuku.privileged.api"

    private var onChange: (() -> Unit)? = null
    private val received = Shizuku.OnBinderReceivedListener { onChange?.invoke() }
    private val dead = Shizuku.OnBinderDeadListener { onChange?.invoke() }
    private val result = Shizuku.OnRequestPermissionResultListener { _, _ -> onChange?.invoke() }

    /** Repeatable: the activity calls it on every onCreate and destroy() on every onDestroy. */
    fun init(onStatusChanged: () -> Unit) {
        destroy()
        onChange = onStatusChanged
        Shizuku.addBinderReceivedListenerSticky(received)
        Shizuku.addBinderDeadListener(dead)
        Shizuku.addRequestPermissionResultListener(result)
    }

    fun destroy() {
        onChange = null
        Shizuku.removeBinderReceivedListener(received)
        Shizuku.removeBinderDeadListener(dead)
        Shizuku.removeRequestPermissionResultListener(result)
    }

    fun status(context: Context): ShizukuStatus = when {
        runCatching { context.packageManager.getPackageInfo(PACKAGE, 0) }.isFailure -> ShizukuStatus.NOT_INSTALLED
        !Shizuku.pingBinder() -> ShizukuStatus.NOT_RUNNING
        runCatching { Shizuku.checkSelfPermission() }.getOrNull() != PackageManager.PERMISSION_GRANTED ->
            ShizukuStatus.NEEDS_PERMISSION
        else -> ShizukuStatus.READY
    }

    /** The answer comes back through the permission-result listener registered by init. */
    fun requestPermission() {
        if (Shizuku.pingBinder() && !Shizuku.isPreV11()) Shizuku.requestPermission(REQUEST_CODE)
    }

    /** Opens the Shizuku app, or its store page when it is not installed. */
    fun openShizukuApp(context: Context) {
        val intent = context.packageManager.getLaunchIntentForPackage(PACKAGE)
            ?: Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$PACKAGE"))
        runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    /** Reads a file with shell privileges; null when it does not exist. */
    fun readFile(path: String): ByteArray? = sh("cat ${quote(path)}").let { (rc, out) -> out.takeIf { rc == 0 } }

    /** Writes a file with shell privileges, creating its folders. */
    fun writeFile(path: String, bytes: ByteArray) {
        val rc = sh("mkdir -p ${quote(File(path).parent ?: "/")} && cat > ${quote(path)}", bytes).first
        check(rc == 0) { "Shizuku could not write $path (exit $rc)" }
    }

    /** Runs a shell command in a Shizuku process (newProcess is private in API 13, hence reflection). */
    private fun sh(cmd: String, input: ByteArray? = null): Pair<Int, ByteArray> {
        val newProcess = Shizuku::class.java.getDeclaredMethod("newProcess",
            Array<String>::class.java, Array<String>::class.java, String::class.java).apply { isAccessible = true }
        val p = newProcess.invoke(null, arrayOf("sh", "-c", cmd), null, null) as Process
        p.outputStream.use { o -> input?.let(o::write) }
        val out = p.inputStream.use { it.readBytes() }
        return p.waitFor() to out
    }

    private fun quote(s: String) = "'" + s.replace("'", "'\\''") + "'"
}
