package com.quavidex.santoriu

import android.app.Application
import android.os.Looper.getMainLooper
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import com.drareren.injector.utils.Constants
import com.quavidex.santoriu.engine.Config
import com.quavidex.santoriu.engine.Mlbb
import com.quavidex.santoriu.model.EffectCategory
import com.quavidex.santoriu.model.HeroSkin
import com.quavidex.santoriu.model.itemsFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until cond holds (the view model's loads and applies finish there). */
fun await(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(10); shadowOf(getMainLooper()).idle() }
}

/** A view model, as MainActivity makes it, once its catalog and effects have loaded from the stand-in. */
fun loadedVm(app: Application): MainViewModel = MainViewModel(app).also { vm ->
    await { vm.ui.value.catalog !is CatalogState.Loading && vm.ui.value.effects !is EffectsState.Loading }
}

@RunWith(RobolectricTestRunner::class)
class ApplyTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val game = File(Constants.getGamePath(Mlbb.PACKAGE))
    private lateinit var vm: MainViewModel
    private val cat get() = vm.ui.value.catalog as CatalogState.Loaded

    @Before fun setUp() {
        Config.init(app)
        game.mkdirs() // the installed game's folder: what makes legacy mode ready
        vm = loadedVm(app)
    }

    private fun skin(id: String) = cat.heroes.flatMap { it.skins }.single { it.id == id }
    private fun text(path: String) = File(game, path).readText()
    private fun msg(id: Int) = app.getString(id)

    /** The message an apply ends with. */
    private fun run(apply: MainViewModel.() -> Unit): String? {
        vm.consumeMessage(); vm.apply()
        await { vm.ui.value.message != null }
        assertEquals(null, vm.ui.value.step)
        return vm.ui.value.message
    }

    @Test fun heroSkinInLegacyModeLandsAndIsRecorded() {
        File(game, "Art/Hero/Layla/skin.bytes").apply { parentFile!!.mkdirs() }.writeText("original")
        assertEquals(msg(R.string.msg_applied), run { applyHeroSkin(skin("layla_classic")) })
        assertEquals("layla_classic\n", text("Art/Hero/Layla/skin.bytes"))
        val rec = Config.installed.single()
        assertEquals(listOf("Art/Hero/Layla/skin.bytes", "Art/Hero/Layla/Texture/layla_body.bytes"), rec.appliedFiles)
        assertEquals("original", File(app.filesDir, "backups/${rec.backupId}/Art/Hero/Layla/skin.bytes").readText())
        assertEquals(setOf("layla_classic"), vm.ui.value.installedIds)
        assertEquals(setOf("layla_classic"), MainViewModel(app).ui.value.installedIds) // persisted
    }

    @Test fun heroSkinInSafModeGoesThroughTheDocumentsProvider() {
        registerExternalStorageProvider()
        Config.treeUri = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents",
            "primary:Android/data/${Mlbb.PACKAGE}/files").toString()
        vm.setMode(1)
        vm.onSafGranted()
        assertEquals(msg(R.string.msg_applied), run { applyHeroSkin(skin("layla_classic")) })
        assertEquals("layla_classic\n", text("Art/Hero/Layla/skin.bytes"))
        assertTrue(File(game, "Art/Hero/Layla/Texture/layla_body.bytes").isFile)
        assertEquals(setOf("layla_classic"), vm.ui.value.installedIds)
    }

    @Test fun upgradeTargetReplacesTheOtherTargetsOfItsBase() {
        val (epic, legend) = cat.upgradesByHero.getValue("layla").single().targets
        assertEquals(msg(R.string.msg_applied), run { applyUpgradeTarget(epic) })
        assertEquals(msg(R.string.msg_applied), run { applyUpgradeTarget(legend) })
        assertEquals("layla_upgrade_legend\n", text("Art/Hero/Layla/skin.bytes"))
        assertEquals("layla_backup\n", text("Art/Hero/Layla/Texture/layla_base.bytes")) // the base's backup script
        assertEquals(setOf("layla_upgrade_legend"), vm.ui.value.installedIds)
    }

    @Test fun modLandsInItsHeroFolder() {
        val mod = cat.modsByHero.getValue("zilong").first { it.featured }
        assertEquals(msg(R.string.msg_applied), run { applyMod(mod) })
        assertEquals("zilong_mod_samurai\n", text("Art/Hero/Zilong/skin.bytes"))
        assertEquals(setOf("zilong_mod_samurai"), vm.ui.value.installedIds)
    }

    @Test fun effectLandsInItsCategoryFolder() {
        val fx = (vm.ui.value.effects as EffectsState.Loaded).catalog
        assertEquals(listOf("elim_thunder"), fx.itemsFor(EffectCategory.ELIMINATION).map { it.effect.id }) // disabled left out
        assertEquals(msg(R.string.msg_applied), run { applyEffect(fx.itemsFor(EffectCategory.TRAIL).single()) })
        assertEquals("trail_sparks\n", text("Art/Effect/Trail/trail.bytes"))
        assertEquals(setOf("trail_sparks"), vm.ui.value.installedIds)
    }

    @Test fun applyRefusesWithoutAccessOrFileAndReportsAFailedDownload() {
        vm.setMode(1) // SAF without a grant
        assertEquals(msg(R.string.msg_setup_first), run { applyHeroSkin(skin("aldous_soulfire")) })
        vm.setMode(0)
        assertEquals(msg(R.string.msg_no_file), run { applyHeroSkin(skin("zilong_shadow")) })
        val missing = HeroSkin("gone", "Gone", script = "https://content.example/owner-a/repo-a/raw/refs/heads/main/scripts/gone.zip")
        assertEquals(msg(R.string.msg_failed), run { applyHeroSkin(missing) })
        assertTrue(vm.ui.value.installedIds.isEmpty())
        assertFalse(File(game, "Art").exists())
    }
}
