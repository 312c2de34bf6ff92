package com.selrabex.timer.ui

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selrabex.timer.MainActivity
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each timer screen opened from the home menu and driven through its ring, badge and controls. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class TimerScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun open(entry: String) {
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(entry))
        rule.onNodeWithText(entry).performClick()
        rule.waitForIdle()
    }

    private fun click(label: String) {
        rule.onNodeWithText(label).performClick()
        rule.waitForIdle()
    }

    private fun shows(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertIsDisplayed() }

    private fun gone(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertDoesNotExist() }

    private fun ring() = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))

    /** Lets the session's ticker run for [ms] of main-looper time. */
    private fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }

    @Test
    fun intervalPresetRunsPrepTrainingAndStopsFromFullscreen() {
        open("Tabata")
        ring().assertIsDisplayed()
        shows("READY", "00:05", "ROUND 1 / 8", "START", "RESET", "FS")
        click("START")
        shows("PREP", "PAUSE")
        advance(5_500)
        shows("TRAINING", "00:20")
        click("PAUSE")
        shows("PAUSED • TRAINING", "RESUME")
        click("RESUME")
        shows("TRAINING", "PAUSE")
        click("FS")
        shows("STOP", "EXIT FS")
        gone("RESET", "FS")
        rule.onNodeWithContentDescription("Back").assertDoesNotExist()
        // STOP leaves fullscreen and resets the workout.
        click("STOP")
        shows("READY", "00:05", "START", "FS")
        rule.onNodeWithContentDescription("Back").assertIsDisplayed()
    }

    @Test
    fun pomodoroSkipsToBreakResetsSessionAndFullResetsFromFullscreen() {
        open("POMODORO")
        ring().assertIsDisplayed()
        shows("WORK", "25:00", "CYCLE 1 • FOCUS")
        click("START")
        click("SKIP")
        shows("BREAK", "05:00", "PAUSE")
        click("PAUSE")
        shows("PAUSED • BREAK")
        click("RESUME")
        // RESET restarts the current (break) session from idle.
        click("RESET")
        shows("BREAK", "05:00", "START")
        rule.onNodeWithContentDescription("Fullscreen").performClick()
        rule.waitForIdle()
        shows("STOP", "EXIT FS")
        click("EXIT FS")
        gone("EXIT FS")
        rule.onNodeWithContentDescription("Fullscreen").performClick()
        rule.waitForIdle()
        // STOP is the full reset back to the first work session.
        click("STOP")
        shows("WORK", "25:00", "START")
        gone("STOP")
    }

    @Test
    fun countUpCountsPausesAndLeavesFullscreenStillRunning() {
        open("AUFWÄRTS • COUNT UP")
        ring().assertIsDisplayed()
        shows("READY", "00:00", "MAX 99:59")
        click("START")
        shows("COUNT UP")
        advance(2_100)
        shows("00:02")
        click("PAUSE")
        shows("PAUSED", "RESUME")
        click("RESUME")
        click("FS")
        // EXIT FS only leaves fullscreen: the count keeps running.
        click("EXIT FS")
        shows("COUNT UP", "PAUSE", "FS")
        click("RESET")
        shows("READY", "00:00", "START")
    }

    @Test
    fun countDownQuickChipsSetTheStartAndRunToTimeUp() {
        open("ABWÄRTS • COUNT DOWN")
        ring().assertIsDisplayed()
        click("5:00")
        shows("READY", "05:00")
        // 5:00 - 5m clamps to the 1 s minimum.
        click("-5m")
        shows("00:01")
        click("START")
        shows("COUNTDOWN")
        gone("+1m")
        click("PAUSE")
        shows("PAUSED")
        click("RESUME")
        advance(1_500)
        shows("TIME UP!", "00:00")
        click("RESET")
        shows("READY", "00:01", "+1m")
        click("START")
        click("FS")
        click("STOP")
        shows("READY", "00:01", "FS")
    }

    @Test
    fun stopwatchShowsHundredthsAndStopsFromFullscreen() {
        open("STOPPUHR • STOPWATCH")
        ring().assertIsDisplayed()
        shows("READY", "00:00:00", "MM : SS : 1/100")
        click("START")
        shows("RUNNING")
        advance(1_230)
        click("PAUSE")
        shows("PAUSED", "00:01:23")
        click("RESUME")
        click("FS")
        click("STOP")
        shows("READY", "00:00:00", "START")
        click("START")
        click("RESET")
        shows("READY", "00:00:00")
    }

    @Test
    @Config(qualifiers = "w900dp-h700dp")
    fun wideWindowPutsTheControlsBesideTheRing() {
        open("STOPPUHR • STOPWATCH")
        val ring = ring().getBoundsInRoot()
        val start = rule.onNodeWithText("START").getBoundsInRoot()
        assertTrue(start.left >= ring.right)
    }
}
