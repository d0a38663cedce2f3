package com.quavidex.santoriu

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quavidex.santoriu.unlock.UnlockConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

data class UnlockUiState(
    val config: UnlockConfig? = null,
    val unlocked: Boolean = false,
    val reverifyNeeded: Boolean = false,
    val updateAvailable: Boolean = false,
    val updateForced: Boolean = false,
    /** The next step to do (0..2); STEPS when all are done. */
    val step: Int = 0,
    /** Seconds left of the running wait; 0 when none runs. */
    val countdown: Int = 0,
)

/** The download-to-unlock gate, its re-verification and the update notice. */
class UnlockViewModel(app: Application) : AndroidViewModel(app) {
    private val _ui = MutableStateFlow(UnlockUiState())
    val ui: StateFlow<UnlockUiState> = _ui.asStateFlow()

    private val sp = app.getSharedPreferences("santoryu_unlock", Context.MODE_PRIVATE)
    private val http = OkHttpClient()
    private var dismissed = false
    private var timer: Job? = null

    init { refreshUpdateConfig() }

    /** Re-reads UNLOCK_URL; a failed read keeps the last config (none: the app stays locked). */
    fun refreshUpdateConfig() {
        viewModelScope.launch {
            val c = withContext(Dispatchers.IO) {
                runCatching {
                    http.newCall(Request.Builder().url(BuildConfig.UNLOCK_URL).build()).execute().use {
                        if (it.isSuccessful) parseConfig(it.body!!.string()) else null
                    }
                }.getOrNull()
            } ?: return@launch
            onConfig(c)
        }
    }

    /** Applies a loaded config: the gate (off when not enabled), the persisted unlock and the update flags. */
    internal fun onConfig(c: UnlockConfig) {
        val forced = c.force_update || BuildConfig.VERSION_CODE < c.min_version
        _ui.update {
            it.copy(
                config = c,
                unlocked = !c.enabled || sp.getBoolean(KEY_UNLOCKED, false),
                updateForced = forced,
                updateAvailable = forced || (!dismissed && c.latest_version > BuildConfig.VERSION_CODE),
            )
        }
        checkRelock()
    }

    /** Re-verification is due relockMs() after the unlock; a clock set back before it counts as due. */
    fun checkRelock() {
        val c = _ui.value.config ?: return
        val ms = c.relockMs()
        if (c.enabled && ms > 0 && _ui.value.unlocked &&
            System.currentTimeMillis() - sp.getLong(KEY_AT, 0L) !in 0 until ms
        ) _ui.update { it.copy(reverifyNeeded = true) }
    }

    fun dismissUpdate() {
        dismissed = true
        _ui.update { it.copy(updateAvailable = it.updateForced) }
    }

    /** Step [i]: opens its link, then counts down its wait before the next step is enabled. */
    fun doStep(i: Int) {
        val c = _ui.value.config ?: return
        if (i != _ui.value.step || _ui.value.countdown > 0 || i >= STEPS) return
        val (link, secs) = when (i) {
            0 -> c.invite1() to c.waitSignup()
            1 -> c.invite2() to c.waitAccept1()
            else -> c.inviteOrClaim() to c.waitAccept2()
        }
        runStep(c, link, secs) {
            _ui.update { it.copy(step = i + 1) }
            if (i + 1 == STEPS) markUnlocked()
        }
    }

    /** The ReverifyDialog's step: the link again and its wait, then the unlock time renews. */
    fun reverify() {
        val c = _ui.value.config ?: return
        if (!_ui.value.reverifyNeeded || _ui.value.countdown > 0) return
        runStep(c, c.inviteOrClaim(), c.waitSignup()) { markUnlocked() }
    }

    private fun runStep(c: UnlockConfig, link: String, secs: Int, done: () -> Unit) {
        openLink(c, link)
        timer?.cancel()
        timer = viewModelScope.launch {
            for (s in secs.coerceAtLeast(1) downTo 1) {
                _ui.update { it.copy(countdown = s) }
                delay(1_000)
            }
            _ui.update { it.copy(countdown = 0) }
            done()
        }
    }

    private fun markUnlocked() {
        sp.edit().putBoolean(KEY_UNLOCKED, true).putLong(KEY_AT, System.currentTimeMillis()).apply()
        _ui.update { it.copy(unlocked = true, reverifyNeeded = false) }
    }

    /** Through the Temu app when it is installed, else the browser. */
    private fun openLink(c: UnlockConfig, link: String) {
        if (link.isBlank()) return
        val ctx = getApplication<Application>()
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (c.temu_package.isNotBlank() &&
            runCatching { ctx.packageManager.getPackageInfo(c.temu_package, 0) }.isSuccess
        ) i.setPackage(c.temu_package)
        runCatching { ctx.startActivity(i) }
    }

    companion object {
        const val STEPS = 3
        private const val KEY_UNLOCKED = "unlocked"
        private const val KEY_AT = "unlocked_at"
        private val json = Json { ignoreUnknownKeys = true }
        private fun parseConfig(text: String): UnlockConfig = json.decodeFromString(UnlockConfig.serializer(), text)
    }
}
