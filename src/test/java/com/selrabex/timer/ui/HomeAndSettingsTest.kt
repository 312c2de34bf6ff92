/*
 * Compose UI tests on a phone-sized MainActivity cover home navigation, the running-timer card,
 * the WRC program list and editor, the clock's 12H/24H toggle, and settings persistence together
 * with the theme repaint. Each test taps through the screens and checks both what is drawn and
 * what the preferences repository holds. Stored values arrive asynchronously, so the checks poll
 * through waitUntil. The container getter takes the application behind the view model, so the
 * asserts read the same session manager and repository the screens write to. Tests that change a
 * setting or a WRC group change it back, so the stored state they leave matches what they found.
 */
package com.selrabex.timer.ui

import android.media.SoundPool
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selrabex.timer.GrowApplication
import com.selrabex.timer.MainActivity
import com.selrabex.timer.R
import com.selrabex.timer.engine.AppSettings
import com.selrabex.timer.engine.ClockFormat
import com.selrabex.timer.engine.Presets
import com.selrabex.timer.engine.ThemeMode
import com.selrabex.timer.engine.TimeFormat
import com.selrabex.timer.engine.TimerStatus
import com.selrabex.timer.service.AndroidFeedbackManager
import com.selrabex.timer.ui.theme.DarkGrowPalette
import com.selrabex.timer.ui.theme.LightGrowPalette
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * A 411 × 891 dp window, so the phone layout with its single scrollable home list is used.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeAndSettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // The container the screens use. The shared AndroidViewModelFactory keeps the first test's
    // application for the whole JVM, so later tests' screens run on that app's container, not on
    // rule.activity.application's, which would restore the stored session on its own.
    private val container get() = ViewModelProvider(rule.activity)[GrowViewModel::class.java].getApplication<GrowApplication>().container
    /**
     * Blocks on the repository each time it is called, and it is called repeatedly inside the
     * await polls below.
     */
    private fun stored(): AppSettings = runBlocking { container.preferencesRepository.getSettings() }
    /**
     * Exact-text match that returns false when nothing matches, instead of failing as an assertion
     * would.
     */
    private fun exists(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 5 s and then throws a timeout, which fails the test.
     */
    private fun await(what: () -> Boolean) = rule.waitUntil(5_000) { what() }

    /** Scrolls the screen's list to [text] and taps it. */
    private fun tap(text: String, index: Int = 0) {
        // Expects exactly one scrollable node on the screen; onNode fails if none or several
        // match.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        // The index picks among nodes that share the text, such as a home card and a menu entry.
        rule.onAllNodesWithText(text)[index].performClick()
        rule.waitForIdle()
    }

    private fun back() {
        rule.onNodeWithContentDescription("Back").performClick()
        // Waits for the navigation to settle before the next lookup.
        rule.waitForIdle()
    }

    @Test
    fun homeOpensEveryRouteAndCardReopensRunningTimer() {
        // Each entry opens a screen with a back arrow and that title (home has neither).
        listOf(
            "UHR • CLOCK", "Tabata", "Badm1", "Badm2", "WRC PROGRAMS", "POMODORO",
            "AUFWÄRTS • COUNT UP", "ABWÄRTS • COUNT DOWN", "STOPPUHR • STOPWATCH", "SETTINGS",
        ).forEach { title ->
            tap(title)
            // Every entry's screen must have a back arrow and show its own title.
            rule.onNodeWithContentDescription("Back").assertExists()
            rule.onNodeWithText(title).assertExists()
            back()
            // Home has no back arrow, so its absence proves the back press returned home.
            rule.onNodeWithContentDescription("Back").assertDoesNotExist()
        }

        tap("Badm2")
        // Leaves Badm2 running before going back, so home shows a card for it.
        rule.onNodeWithText("START").performClick()
        back()
        // The card stands above the menu, so it is the first "Badm2".
        rule.onNode(hasScrollAction()).performScrollToIndex(0)
        // Two nodes with the same text: the running card and the menu entry.
        rule.onAllNodesWithText("Badm2").assertCountEquals(2)
        rule.onAllNodesWithText("Badm2")[0].performClick()
        rule.waitForIdle()
        // PAUSE on the reopened screen shows the timer was still running, not restarted idle.
        rule.onNodeWithText("PAUSE").assertExists()
        rule.onNodeWithText("ROUND 1 / 5").assertExists()
        rule.onNodeWithText("RESET").performClick()
        rule.waitForIdle()
        // Only requires the status not to be RUNNING after reset, without fixing which status it
        // becomes.
        assertTrue(container.sessionManager.activeSnapshot.value?.status != TimerStatus.RUNNING)
    }

    @Test
    fun wrcListShowsTenGroupsAndStartsOne() {
        tap("WRC PROGRAMS")
        (1..10).forEach { rule.onNode(hasScrollAction()).performScrollToNode(hasText("WRC $it")) }
        tap("WRC 2")
        rule.onNodeWithText("ROUND 1 / 5").assertExists()
        rule.onNodeWithText("START").performClick()
        rule.waitForIdle()
        val snap = container.sessionManager.activeSnapshot.value!!
        // Starting from the screen binds the session to the group's id wrc_2.
        assertEquals("wrc_2" to TimerStatus.RUNNING, snap.id to snap.status)
        rule.onNodeWithText("RESET").performClick()
        rule.waitForIdle()
    }

    @Test
    fun wrcEditSavesValidatedStartsAndResets() {
        val repo = container.preferencesRepository
        tap("WRC PROGRAMS")
        // The first EDIT belongs to group 1, which is the group read back below.
        rule.onAllNodesWithText("EDIT")[0].performClick()
        rule.waitForIdle()
        // The name is padded with spaces; the list below shows it trimmed to Sprint Drill.
        rule.onNode(hasSetTextAction()).performTextReplacement("  Sprint Drill  ")
        // Training steps down from 1:00 and stops at its 1 s floor.
        repeat(2) { rule.onAllNodesWithText("-1m")[0].performClick() }
        rule.onNodeWithText("0:01").assertExists()
        // The "+1" step is expected to leave rounds at the 7 that is asserted below.
        tap("+1")
        rule.onNodeWithText("SAVE").performClick()
        // Saving is asynchronous, so the test waits for the list title to come back.
        await { exists("WRC PROGRAMS") }
        rule.onNodeWithText("Sprint Drill").assertExists()
        // The summary reads training / rest × rounds.
        rule.onNodeWithText("0:01 / 0:20 × 7").assertExists()
        val saved = runBlocking { repo.getWrcGroup(1) }
        assertEquals(listOf<Any>("Sprint Drill", 1, 7), listOf(saved.name, saved.trainingSec, saved.rounds))

        rule.onAllNodesWithText("EDIT")[0].performClick()
        // SAVE & START stores the edit and opens the timer, which shows the new round count.
        rule.onNodeWithText("SAVE & START").performClick()
        await { exists("ROUND 1 / 7") }
        rule.onNodeWithText("Sprint Drill").assertExists()
        // SAVE & START replaced the edit screen, so back returns to the list.
        back()
        rule.onNodeWithText("WRC PROGRAMS").assertExists()

        rule.onAllNodesWithText("EDIT")[0].performClick()
        // RESET in the editor restores group 1's defaults, so later tests find the stock group.
        rule.onNodeWithText("RESET").performClick()
        await { exists("1:00") }
        // The name field is back to its default, WRC 1.
        rule.onNode(hasSetTextAction()).assert(hasText("WRC 1"))
        assertEquals(Presets.createDefaultWrcGroup(1), runBlocking { repo.getWrcGroup(1) })
    }

    @Test
    fun clockShowsTimeAndKeepsToggle() {
        // Formats the current wall-clock hour and minute the same way the clock screen does.
        fun now(format: ClockFormat) = Calendar.getInstance().let {
            TimeFormat.formatClockHHMM(it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE), format).time
        }
        // Reads the stored format first, so the test toggles away from whatever state it finds.
        val before = stored().clockFormat
        val after = if (before == ClockFormat.H24) ClockFormat.H12 else ClockFormat.H24
        val t0 = now(before)
        tap("UHR • CLOCK")
        // Either reading is accepted, because the minute may roll over between t0 and the tap.
        assertTrue(exists(t0) || exists(now(before)))
        // The toggle shows the current format's label; tapping it switches to the other format.
        rule.onNodeWithText(if (before == ClockFormat.H24) "24H" else "12H").performClick()
        // Waits until the new format is written to the repository.
        await { stored().clockFormat == after }
        rule.onNodeWithText(if (after == ClockFormat.H24) "24H" else "12H").assertExists()
        assertTrue(exists(now(after)))
        // The period shows only in 12H.
        assertEquals(after == ClockFormat.H12, exists("AM") || exists("PM"))
        rule.onNodeWithText(if (after == ClockFormat.H24) "24H" else "12H").performClick()
        // Switched back, so the stored format ends the same as it began.
        await { stored().clockFormat == before }
    }

    /**
     * Native graphics, so captureToImage yields real pixels for the palette checks below.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun settingsTogglesAreKeptAndThemeRepaints() {
        // Same reflective read of the feedback manager's SoundPool as in the service tests.
        val sounds = shadowOf(
            AndroidFeedbackManager::class.java.getDeclaredField("soundPool")
                .apply { isAccessible = true }.get(container.feedbackManager) as SoundPool,
        )
        tap("SETTINGS")
        // Each row pairs a settings title with the stored field that its tap flips.
        listOf<Pair<String, (AppSettings) -> Any>>(
            "Clock Format" to { it.clockFormat }, "Sound Signals" to { it.soundEnabled },
            "Voice Cues" to { it.voiceEnabled }, "Vibration" to { it.vibrationEnabled },
            "Keep Awake" to { it.keepScreenAwake }, "Fullscreen Mode" to { it.fullscreenMode },
        ).forEach { (title, field) ->
            val before = field(stored())
            tap(title)
            // Every tap must change the stored value, and the second tap must restore it.
            await { field(stored()) != before }
            tap(title)
            await { field(stored()) == before }
            // One of the two taps switched Sound Signals on, which plays the test beep. The beep
            // follows the stored update on the main looper, which waitUntil alone does not run.
            if (title == "Sound Signals") {
                // Runs the main looper inside the poll, because waitUntil alone does not run it.
                await { shadowOf(Looper.getMainLooper()).idle(); sounds.wasResourcePlayed(R.raw.beep_short) }
            }
        }
        val prep = stored().prepDurationSec
        // Picks the first step's direction from whether prep is under 60 s. Worked example: 10 s
        // steps to 11 and back to 10, while 60 s steps to 59 and back.
        val (up, down) = if (prep < 60) "+1s" to "-1s" else "-1s" to "+1s"
        tap(up)
        await { stored().prepDurationSec != prep }
        tap(down)
        await { stored().prepDurationSec == prep }

        // The theme reaches every screen: home is repainted in the new palette.
        fun bg() = rule.onRoot().captureToImage().asAndroidBitmap().let { it.getPixel(2, it.height / 2) }
        // The expected colour is the background colour of the palette for that theme.
        fun paletteBg(t: ThemeMode) = (if (t == ThemeMode.DARK) DarkGrowPalette else LightGrowPalette).bg.toArgb()
        val theme = stored().theme
        val other = if (theme == ThemeMode.DARK) ThemeMode.LIGHT else ThemeMode.DARK
        assertEquals(paletteBg(theme), bg())
        // One tap switches the stored theme to the other mode.
        tap("Theme")
        await { stored().theme == other }
        back()
        // Home, repainted in the new palette, proves the theme reaches screens beyond settings.
        assertEquals(paletteBg(other), bg())
        tap("SETTINGS")
        tap("Theme")
        // Restores the original theme, and the last assert checks the repaint back.
        await { stored().theme == theme }
        assertEquals(paletteBg(theme), bg())
    }
}
