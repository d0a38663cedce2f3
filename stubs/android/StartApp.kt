// Stands in for the device: runs MainActivity under Robolectric (the host), against the stand-in servers
// (stubs/server), with the game's data folder in the device's shared storage. It waits for the first screen, then
// does what the user names (`bash stubs/start.sh [tap-text | icon-label | hold:text | type:text | enter | pick:path]
// ...`; hold long-presses; pick answers the system folder picker with that folder of the shared storage, or a file
// picker with that file of this machine, copied into the shared storage's Download folder and handed as a document of the storage provider stand-in),
// printing the texts on screen and writing a picture of its windows after each step (target/start-<n>.png). As on a
// device, time runs (the main looper's and Compose's clocks follow real time) and a sound pool reports its sounds
// loaded. Started by stubs/start.sh (README), not by `mvn test`.
package com.quavidex.santoriu

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.SoundPool
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.view.WindowManagerGlobal
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.drareren.injector.utils.Constants
import com.quavidex.santoriu.engine.Mlbb
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowSoundPool

/**
 * Every sound is reported loaded with success, whatever the resource, where a device reports a
 * failed load with a nonzero status; the report is posted to the main looper, so it arrives only
 * when that looper is run on (see tick).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [StartApp.LoadingSoundPool::class, StartApp.DeviceContentResolver::class])
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var activity: MainActivity
    private var last = System.nanoTime()

    @Test
    fun start() {
        registerExternalStorageProvider()
        val game = File(Constants.getGamePath(Mlbb.PACKAGE)).apply { mkdirs() } // the game is installed
        val scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        val vm = ViewModelProvider(activity)[MainViewModel::class.java]
        rule.waitUntil(30_000) { Thread.sleep(50); tick(); vm.ui.value.catalog !is CatalogState.Loading && texts().isNotEmpty() }
        show(0, "start")
        System.getProperty("steps").orEmpty().split('\n').filter { it.isNotBlank() }.forEachIndexed { i, step ->
            if (step.startsWith("type:")) rule.onAllNodes(hasSetTextAction()).onLast().performTextInput(step.removePrefix("type:"))
            else if (step == "enter") rule.onAllNodes(hasSetTextAction()).onLast().performImeAction()
            else if (step.startsWith("hold:")) rule.onAllNodesWithText(step.removePrefix("hold:")).onLast()
                .performSemanticsAction(SemanticsActions.OnLongClick)
            else if (step.startsWith("pick:")) shadowOf(activity).run {
                val path = step.removePrefix("pick:")
                val asked = nextStartedActivityForResult.intent
                val picked = if (asked.action == Intent.ACTION_OPEN_DOCUMENT_TREE)
                    DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:$path")
                else File(path).name.let { name -> // a file of this machine, as a document of the shared storage
                    File(path).copyTo(File(Environment.getExternalStorageDirectory(), "Download/$name"), overwrite = true)
                    DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/$name")
                }
                receiveResult(asked, Activity.RESULT_OK, Intent().setData(picked)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
            }
            else if (rule.onAllNodesWithText(step).fetchSemanticsNodes().isNotEmpty())
                rule.onAllNodesWithText(step).onLast().apply { runCatching { performScrollTo() } }.performClick()
            else rule.onAllNodesWithContentDescription(step).onLast() // an icon's label, activated as a screen reader does
                .apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
            // Android 13+ applies the language chosen in the app (AppCompat) as a configuration change
            val locale = AppCompatDelegate.getApplicationLocales().toLanguageTags()
            if (locale.isNotEmpty() && !activity.resources.configuration.locales.toLanguageTags().startsWith(locale)) {
                RuntimeEnvironment.setQualifiers("b+$locale"); scenario.recreate().onActivity { activity = it }
            }
            show(i + 1, step)
        }
        println("== the game's assets folder ==")
        game.walk().filter { it.isFile }.forEach { println(it.relativeTo(game)) }
    }

    /** Lets the app run for a few seconds (its waits and loads), prints the screen and writes its picture, then lets it run
     *  a little more, as a user reads before the next step (a short message is gone by then). */
    private fun show(n: Int, step: String) {
        repeat(30) { Thread.sleep(100); tick() }
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        WindowManagerGlobal.getInstance().windowViews.forEach { v -> // every window (sheets, dialogs) where it stands
            val at = IntArray(2).also(v::getLocationOnScreen)
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); v.draw(canvas); canvas.restore()
        }
        File("target/start-$n.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $n. $step ==\n" + texts().joinToString("\n"))
        repeat(15) { Thread.sleep(100); tick() }
    }

    /** Moves the main looper's and Compose's clocks (its delays, animations) on by the real time since the last tick. */
    private fun tick() {
        val now = System.nanoTime(); val ms = (now - last) / 1_000_000; last = now
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.mainClock.advanceTimeBy(ms)
        rule.waitForIdle()
    }

    /** Robolectric's SoundPool, which reports each sound loaded (on the main thread) as a device's does. */
    @Implements(SoundPool::class)
    class LoadingSoundPool : ShadowSoundPool() {
        @Implementation
        override fun load(context: Context, resId: Int, priority: Int): Int = super.load(context, resId, priority)
            .also { Handler(Looper.getMainLooper()).post { notifyResourceLoaded(resId, true) } }
    }

    /** Robolectric's ContentResolver, which hands a query with a selection to a provider as a device's does (as a Bundle:
     *  DocumentsProvider refuses the older form, so the app's name lookup of a picked document would fail). */
    @Implements(ContentResolver::class)
    class DeviceContentResolver : ShadowContentResolver() {
        /**
         * When selection, arguments and sort are all null, createSqlQueryBundle gives null and
         * this shadow passes an empty Bundle in its place, where the platform passes the null on
         * to the provider.
         */
        @Implementation
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? =
            query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sort) ?: Bundle(), null)
    }

    private fun texts(): List<String> {
        fun walk(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::walk)
        return rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::walk)
    }
}
