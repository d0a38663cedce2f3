package com.quavidex.santoriu

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.provider.DocumentsContract
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.quavidex.santoriu.engine.Config
import com.quavidex.santoriu.engine.Mlbb
import com.quavidex.santoriu.storage.ShizukuManager
import com.quavidex.santoriu.storage.ShizukuStatus
import com.quavidex.santoriu.ui.LocaleHelper
import com.quavidex.santoriu.ui.SetupScreen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>().also { Config.init(it) }

    @Test fun modeChoicePersistsAndSetsReadiness() {
        MainViewModel(app).setMode(1)
        val vm = MainViewModel(app)
        assertEquals(1, vm.ui.value.mode)
        assertFalse(vm.ui.value.ready) // no folder granted yet
        File(com.drareren.injector.utils.Constants.getFilePath(Mlbb.PACKAGE)).mkdirs()
        vm.setMode(0)
        assertTrue(vm.ui.value.ready) // the game's files folder is writable
    }

    @Test fun onlyTheGameFolderIsKept() {
        val tree = { id: String -> DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", id) }
        assertFalse(Mlbb.isMobileLegendsUri(tree("primary:Download")))
        assertFalse(Mlbb.isMobileLegendsUri(tree("primary:Android/data/com.mobile.legends"))) // the writes go to files/
        assertTrue(Mlbb.isMobileLegendsUri(tree("primary:Android/\u2060data/com.mobile.legends/files")))
        val game = tree("primary:Android/data/com.mobile.legends/files")
        assertTrue(Mlbb.isMobileLegendsUri(game))
        Mlbb.persistGrant(app, game, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        assertEquals(game.toString(), Config.treeUri)
    }

    @Test fun shizukuStatusWithoutItsService() {
        assertEquals(ShizukuStatus.NOT_INSTALLED, ShizukuManager.status(app))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "moe.shizuku.privileged.api" })
        assertEquals(ShizukuStatus.NOT_RUNNING, ShizukuManager.status(app))
    }

    /** Like MainActivity an AppCompatActivity: AppCompat reaches the LocaleManager through a live one. */
    class Host : AppCompatActivity() {
        override fun onCreate(b: Bundle?) {
            super.onCreate(b)
            setContent { SetupScreen(UiState(), {}, {}, {}, {}, LocaleHelper::set) }
        }
    }

    @Test fun choosingIndonesianShowsIndonesian() {
        val host = Robolectric.buildActivity(Host::class.java).setup()
        compose.onNodeWithText("Indonesian").performScrollTo().performClick()
        // Android 13+ applies the stored per-app locale as a configuration change; Robolectric only stores it
        RuntimeEnvironment.setQualifiers("b+" + AppCompatDelegate.getApplicationLocales().toLanguageTags())
        host.recreate()
        compose.onNodeWithText("Bahasa").assertExists()
    }
}
