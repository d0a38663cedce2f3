// Stands in for the device: runs MainActivity under Robolectric (the host), against the stand-in servers
// (stubs/server), with the game's data folder in the device's shared storage. It waits for the first screen, then
// does what the user names (`bash stubs/start.sh [tap-text | type:text | enter | pick:path] ...`; pick answers the system
// folder picker with that folder of the shared storage, or a file picker with that file of this machine), printing the texts on screen and writing a picture after
// each step (target/start-<n>.png). Started by stubs/start.sh (README), not by `mvn test`.
package com.quavidex.santoriu

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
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
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var activity: MainActivity

    @Test
    fun start() {
        registerExternalStorageProvider()
        val game = File(Constants.getGamePath(Mlbb.PACKAGE)).apply { mkdirs() } // the game is installed
        val scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        val vm = ViewModelProvider(activity)[MainViewModel::class.java]
        rule.waitUntil(30_000) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); vm.ui.value.catalog !is CatalogState.Loading && texts().isNotEmpty() }
        show(0, "start")
        System.getProperty("steps").orEmpty().split('\n').filter { it.isNotBlank() }.forEachIndexed { i, step ->
            if (step.startsWith("type:")) rule.onAllNodes(hasSetTextAction()).onLast().performTextInput(step.removePrefix("type:"))
            else if (step == "enter") rule.onAllNodes(hasSetTextAction()).onLast().performImeAction()
            else if (step.startsWith("pick:")) shadowOf(activity).run {
                val path = step.removePrefix("pick:")
                val asked = nextStartedActivityForResult.intent
                val picked = if (asked.action != Intent.ACTION_OPEN_DOCUMENT_TREE) Uri.fromFile(File(path).absoluteFile)
                    else DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:$path")
                receiveResult(asked, Activity.RESULT_OK, Intent().setData(picked)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
            }
            else rule.onAllNodesWithText(step).onLast().apply { runCatching { performScrollTo() } }.performClick()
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

    /** Lets the app run for a few seconds (its waits and loads), then prints the screen and writes its picture. */
    private fun show(n: Int, step: String) {
        repeat(40) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); rule.waitForIdle() }
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        File("target/start-$n.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $n. $step ==\n" + texts().joinToString("\n"))
    }

    private fun texts(): List<String> {
        fun walk(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::walk)
        return rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::walk)
    }
}
