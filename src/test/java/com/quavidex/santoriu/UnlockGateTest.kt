package com.quavidex.santoriu

import android.app.Application
import android.content.Intent
import android.os.Looper.getMainLooper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.quavidex.santoriu.ui.UpdateDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnlockGateTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** A view model once the stand-in's config has loaded; it starts locked. */
    private fun loaded(): UnlockViewModel {
        val v = UnlockViewModel(app)
        val end = System.currentTimeMillis() + 10_000
        while (v.ui.value.config == null && System.currentTimeMillis() < end) {
            Thread.sleep(20); shadowOf(getMainLooper()).idle()
        }
        return v
    }

    private fun unlock(v: UnlockViewModel) {
        assertFalse(v.ui.value.unlocked)
        repeat(UnlockViewModel.STEPS) { i ->
            v.doStep(i)
            assertEquals(3, v.ui.value.countdown)
            v.doStep(i + 1) // not before the wait is over
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3))
        }
        assertTrue(v.ui.value.unlocked)
    }

    @Test fun stepsUnlockAndPersist() {
        unlock(loaded())
        assertEquals("https://content.example/invite", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(loaded().ui.value.unlocked)
    }

    @Test fun relockAsksToReverify() {
        val v = loaded().also(::unlock)
        v.onConfig(v.ui.value.config!!.copy(relock_hours = 1e-6)) // 3 ms
        Thread.sleep(5); v.checkRelock()
        assertTrue(v.ui.value.reverifyNeeded)
        v.reverify(); shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(v.ui.value.reverifyNeeded)
    }

    @Test fun optionalUpdateOmitsForcedDoesNot() {
        val v = loaded()
        val c = v.ui.value.config!!
        v.onConfig(c.copy(latest_version = 3)); v.dismissUpdate()
        assertFalse(v.ui.value.updateAvailable)
        v.onConfig(c.copy(min_version = 3)); v.dismissUpdate()
        assertTrue(v.ui.value.updateAvailable && v.ui.value.updateForced)
        var forced by mutableStateOf(false)
        compose.setContent {
            var shown by remember(forced) { mutableStateOf(true) }
            if (shown) UpdateDialog(forced, "1.2", "", {}, { shown = false })
        }
        compose.onNodeWithText("Omit").performClick()
        compose.onNodeWithText("Update 1.2").assertDoesNotExist()
        forced = true
        compose.onNodeWithText("Update 1.2").assertExists()
        compose.onNodeWithText("Omit").assertDoesNotExist()
    }
}
