// Stands in for the device: runs MainActivity under Robolectric (the host), against the stand-in servers
// (stubs/server), waits for its first screen, prints the texts on screen and writes a picture of it to
// target/start-screen.png. Started by `bash stubs/start.sh` (README), not by `mvn test`.
package com.quavidex.santoriu

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        registerExternalStorageProvider()
        // the first screen is loaded when the catalog's images have arrived from the stand-in
        val vm = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        rule.waitUntil(30_000) { vm.ui.value.catalog !is CatalogState.Loading && texts().isNotEmpty() }
        repeat(20) { Thread.sleep(100); rule.waitForIdle() }
        println("== on screen ==\n" + texts().joinToString("\n"))
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        File("target/start-screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== picture: target/start-screen.png ==")
    }

    private fun texts(): List<String> {
        fun walk(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::walk)
        return walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }
}
