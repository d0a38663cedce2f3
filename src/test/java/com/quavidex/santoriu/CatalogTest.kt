package com.quavidex.santoriu

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.quavidex.santoriu.engine.Config
import com.quavidex.santoriu.ui.DashboardScreen
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    @get:Rule val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var vm: MainViewModel

    @Before fun setUp() {
        Config.init(app)
        vm = loadedVm(app)
        rule.setContent {
            val state by vm.ui.collectAsState()
            DashboardScreen(state, vm::applyHeroSkin, vm::applyUpgradeTarget, vm::applyMod, vm::refreshCatalog)
        }
    }

    @Test fun browseWithFilterAndSearch() {
        rule.onNodeWithText("All (4)").assertExists()
        rule.onNodeWithText("Mod (2)").assertExists()
        rule.onNodeWithText("Upgrade (2)").performClick()
        rule.onNodeWithText("Aldous").assertDoesNotExist()
        rule.onNodeWithText("Search heroes").performTextInput("LAY")
        rule.onNodeWithText("Miya").assertDoesNotExist()
        rule.onNodeWithText("Layla").performClick()
        // the upgrade filter shows the upgrade section only
        rule.onNodeWithText("Upgrade to Starlight Legend").assertExists()
        rule.onNodeWithText("Blossom").assertDoesNotExist()
        val layla = (vm.ui.value.catalog as CatalogState.Loaded).heroes.single { it.name == "Layla" }
        assertEquals(listOf("layla_classic", "layla_blossom"), layla.skins.map { it.id }) // disabled left out
    }

    @Test fun loadErrorShowsRetry() {
        val good = vm.http
        vm.http = good.newBuilder().addInterceptor { c ->
            c.proceed(c.request().newBuilder().url(c.request().url.newBuilder().addPathSegment("missing").build()).build())
        }.build()
        vm.refreshCatalog(); vm.refreshEffects()
        await { vm.ui.value.catalog is CatalogState.Error && vm.ui.value.effects is EffectsState.Error }
        vm.http = good
        rule.onNodeWithText(app.getString(R.string.load_failed)).assertExists()
        rule.onNodeWithText(app.getString(R.string.retry)).performClick()
        await { vm.ui.value.catalog is CatalogState.Loaded }
        rule.onNodeWithText("Zilong").assertExists()
    }
}
