package com.quavidex.santoriu

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quavidex.santoriu.engine.Config
import com.quavidex.santoriu.engine.Mlbb
import com.quavidex.santoriu.storage.ShizukuManager
import com.quavidex.santoriu.ui.BannedScreen
import com.quavidex.santoriu.ui.LocaleHelper
import com.quavidex.santoriu.ui.ReverifyDialog
import com.quavidex.santoriu.ui.SantoryuApp
import com.quavidex.santoriu.ui.UnlockScreen
import com.quavidex.santoriu.ui.UpdateDialog
import com.quavidex.santoriu.ui.theme.SantoryuTheme

class MainActivity : AppCompatActivity() {

    private val vm: MainViewModel by viewModels()
    private val chatVm: ChatViewModel by viewModels()
    private val unlockVm: UnlockViewModel by viewModels()

    /**
     * AQUI ES DE DONDE COMIENZA TODO
     * Host delgado: delega al ViewModel. La interfaz solo observa estado y emite acciones.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Config.init(this)
        enableEdgeToEdge()

        ShizukuManager.init { vm.onShizukuStatusChanged() }

        setContent {
            SantoryuTheme {
                val state by vm.ui.collectAsStateWithLifecycle()
                val us by unlockVm.ui.collectAsStateWithLifecycle()
                val amIBanned by chatVm.amIBanned.collectAsStateWithLifecycle()

                // BAN: gate global antes que el unlock. Pantalla terminal.
                if (amIBanned) {
                    BannedScreen()
                    return@SantoryuTheme
                }

                // Update forzado: sin "Omitir"; el botón abre la URL (browser)
                // y el diálogo se mantiene visible.
                val openUpdate: () -> Unit = {
                    us.config?.update_url?.takeIf { it.isNotBlank() }?.let { url ->
                        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                    }
                }
                if (us.updateAvailable && us.updateForced) {
                    UpdateDialog(
                        true, us.config?.update_version_name.orEmpty(), us.config?.update_message.orEmpty(),
                        openUpdate, onOmit = {} // sin omitir
                    )
                    return@SantoryuTheme
                }

                if (!us.unlocked) {
                    // Galería: colectamos las imágenes de las skins del catálogo (máximo 15)
                    val heroImages = (state.catalog as? CatalogState.Loaded)?.heroes
                        ?.flatMap { it.skins }
                        ?.mapNotNull { s -> s.image.takeIf { it.isNotBlank() } }
                        ?.take(15) ?: emptyList()
                    UnlockScreen(unlockVm, heroImages)
                    return@SantoryuTheme
                }

                // SAF: el usuario elige la carpeta de Mobile Legends; si no lo es, se avisa.
                val pickFolder = rememberLauncherForActivityResult(
                    ActivityResultContracts.StartActivityForResult()
                ) { res ->
                    if (res.resultCode == RESULT_OK) {
                        val uri = res.data?.data
                        if (uri != null && Mlbb.isMobileLegendsUri(uri)) {
                            Mlbb.persistGrant(this, uri, res.data?.flags ?: 0)
                            vm.onSafGranted()
                        } else {
                            vm.showMessage(getString(R.string.msg_wrong_folder))
                        }
                    }
                }

                SantoryuApp(
                    state = state,
                    onApplyHeroSkin = vm::applyHeroSkin,
                    onApplyUpgrade = vm::applyUpgradeTarget,
                    onApplyMod = vm::applyMod,
                    onApplyEffect = vm::applyEffect,
                    onRetry = vm::refreshCatalog,
                    onRetryEffects = vm::refreshEffects,
                    onSelectMode = vm::setMode,
                    onPickSafFolder = { pickFolder.launch(vm.pickerIntent()) },
                    onRequestShizuku = vm::requestShizuku,
                    onOpenShizuku = { ShizukuManager.openShizukuApp(this) },
                    onSelectLanguage = { code -> LocaleHelper.set(code) },
                    onConsumeMessage = vm::consumeMessage,
                    chatVm = chatVm
                )
                // Re-verificación expirada → diálogo modal para re-validar dispositivo.
                if (us.reverifyNeeded) ReverifyDialog(unlockVm)

                // Update AVISO: la app YA está usable; el usuario elige. "Ahora" abre la url;
                // "Omitir" lo oculta.
                if (us.updateAvailable && !us.updateForced) {
                    UpdateDialog(
                        isForced = false,
                        versionName = us.config?.update_version_name.orEmpty(),
                        message = us.config?.update_message.orEmpty(),
                        onUpdate = openUpdate,
                        onOmit = unlockVm::dismissUpdate
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        vm.onShizukuStatusChanged()   // refresca estado al volver (p.ej. tras otorgar permiso)
        unlockVm.refreshUpdateConfig() // re-lee la config de update sin reiniciar
        unlockVm.checkRelock()         // comprueba si hay que re-verificar
    }

    override fun onDestroy() {
        super.onDestroy()
        ShizukuManager.destroy()
    }
}
