/*
 * Compose UI tests open each timer screen from the home menu and drive it through start, pause,
 * resume, fullscreen, stop and reset. They check labels, the progress ring and the window's
 * keep-screen-on flag. A rule ordered ahead of the activity rule swaps the WindowInfoTracker's
 * layout flow for this test's MutableStateFlow, so a test can post a folding feature and watch the
 * layout follow. Timers read the real wall clock, so elapse sleeps real time and then advances the
 * paused main looper for the session's ticker. The layout tests compare node bounds in dp, either
 * at the class's phone-size window or at an overridden wide one.
 */
package com.selrabex.timer.ui

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowInfoTrackerDecorator
import androidx.window.layout.WindowLayoutInfo
import com.selrabex.timer.MainActivity
import java.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each timer screen opened from the home menu and driven through its ring, badge and controls. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class TimerScreensTest {
    /**
     * Starts with no display features, which is a flat, unfolded window; the tabletop test later
     * posts a hinge here.
     */
    private val windowLayout = MutableStateFlow(WindowLayoutInfo(emptyList()))

    /** MainActivity reads this test's window layout, so a fold posture can be set. */
    @get:Rule(order = 0)
    val fakeWindowLayout = object : ExternalResource() {
        // Installed before the activity starts, which is why this rule has order 0 and the
        // activity rule order 1.
        override fun before() = WindowInfoTracker.overrideDecorator(object : WindowInfoTrackerDecorator {
            override fun decorate(tracker: WindowInfoTracker) = object : WindowInfoTracker {
                // Any activity asking for its layout gets this one shared flow, whatever tracker
                // is wrapped.
                override fun windowLayoutInfo(activity: Activity): Flow<WindowLayoutInfo> = windowLayout
            }
        })

        // Restores the default tracker so other test classes see real window layouts.
        override fun after() = WindowInfoTracker.reset()
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Scrolls the home list until the entry is found, then opens it.
     */
    private fun open(entry: String) {
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(entry))
        rule.onNodeWithText(entry).performClick()
        rule.waitForIdle()
    }

    private fun click(label: String) {
        rule.onNodeWithText(label).performClick()
        rule.waitForIdle()
    }

    /**
     * Exact text, and it must be on screen, not merely in the tree.
     */
    private fun shows(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertIsDisplayed() }

    private fun gone(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertDoesNotExist() }

    /**
     * True while the activity window carries FLAG_KEEP_SCREEN_ON.
     */
    private fun keepsScreenOn() = rule.activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0

    /**
     * The ring is the node carrying progress range info; onNode fails if a screen shows more or
     * fewer than one.
     */
    private fun ring() = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))

    /** The engine reads the real wall clock, so real time passes; then the session's ticker runs. */
    private fun elapse(ms: Long) {
        Thread.sleep(ms)
        // Advances virtual looper time by the same amount, so ticks due in that span run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }

    /**
     * Matches a node whose text is an MM:SS:CC triple other than 00:00:00, so any time past zero
     * passes.
     */
    private val stopwatchTimeAfterStart = SemanticsMatcher("MM:SS:CC past zero") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty()
            .any { Regex("""\d\d:\d\d:\d\d""").matches(it.text) && it.text != "00:00:00" }
    }

    @Test
    fun intervalPresetRunsPrepTrainingAndStopsFromFullscreen() {
        open("Tabata")
        ring().assertIsDisplayed()
        // Tabata shows its 5 s prep before starting.
        shows("READY", "00:05", "ROUND 1 / 8", "START", "RESET", "FS")
        click("START")
        shows("PREP", "PAUSE")
        elapse(1_300)
        // Worked example: 5 s of prep minus 1.3 s leaves 3.7 s, shown as 00:04, so remaining time
        // is rounded up.
        shows("00:04")
        click("PAUSE")
        shows("PAUSED • PREP", "RESUME")
        click("RESUME")
        shows("PREP", "PAUSE")
        click("FS")
        shows("STOP", "EXIT FS")
        // Fullscreen hides RESET, the FS button and the back arrow.
        gone("RESET", "FS")
        rule.onNodeWithContentDescription("Back").assertDoesNotExist()
        // STOP leaves fullscreen and resets the workout.
        click("STOP")
        shows("READY", "00:05", "START", "FS")
        // Leaving fullscreen brings back the back arrow.
        rule.onNodeWithContentDescription("Back").assertIsDisplayed()
    }

    @Test
    fun pomodoroSkipsToBreakResetsSessionAndFullResetsFromFullscreen() {
        open("POMODORO")
        ring().assertIsDisplayed()
        shows("WORK", "25:00", "CYCLE 1 • FOCUS")
        click("START")
        click("SKIP")
        // SKIP ends the work session at once, and the break starts running at 05:00.
        shows("BREAK", "05:00", "PAUSE")
        click("PAUSE")
        shows("PAUSED • BREAK")
        click("RESUME")
        // RESET restarts the current (break) session from idle.
        click("RESET")
        shows("BREAK", "05:00", "START")
        // Here fullscreen is entered through the icon's content description, not the FS text.
        rule.onNodeWithContentDescription("Fullscreen").performClick()
        rule.waitForIdle()
        shows("STOP", "EXIT FS")
        click("EXIT FS")
        // EXIT FS only leaves fullscreen; the stopped break is not touched.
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
        // Count up shows its 99:59 ceiling before starting.
        shows("READY", "00:00", "MAX 99:59")
        // Before start the flag is clear, even though Keep Awake is on.
        assertEquals(false, keepsScreenOn())
        click("START")
        shows("COUNT UP")
        // Keep Awake is on by default: the screen stays on only while running.
        assertEquals(true, keepsScreenOn())
        elapse(1_300)
        // Worked example: 1.3 s elapsed shows 00:01, so counted-up time is rounded down.
        shows("00:01")
        click("PAUSE")
        shows("PAUSED", "RESUME")
        // Pausing clears the flag again.
        assertEquals(false, keepsScreenOn())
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
        // The 5:00 chip sets the countdown's start value.
        click("5:00")
        shows("READY", "05:00")
        // 5:00 - 5m clamps to the 1 s minimum.
        click("-5m")
        shows("00:01")
        click("START")
        shows("COUNTDOWN")
        // The time adjusters are hidden while the countdown runs.
        gone("+1m")
        click("PAUSE")
        shows("PAUSED")
        click("RESUME")
        // A 1 s countdown plus 1.3 s of real time reaches its end.
        elapse(1_300)
        shows("TIME UP!", "00:00")
        click("RESET")
        // Reset returns to the chosen 00:01, and the adjusters come back.
        shows("READY", "00:01", "+1m")
        click("START")
        click("FS")
        // STOP in fullscreen resets the countdown and leaves fullscreen.
        click("STOP")
        shows("READY", "00:01", "FS")
    }

    @Test
    fun stopwatchShowsHundredthsAndStopsFromFullscreen() {
        open("STOPPUHR • STOPWATCH")
        ring().assertIsDisplayed()
        // The caption marks the stopwatch's minutes, seconds and hundredths.
        shows("READY", "00:00:00", "MM : SS : 1/100")
        click("START")
        shows("RUNNING")
        elapse(300)
        click("PAUSE")
        shows("PAUSED")
        // After 300 ms of running, the paused stopwatch must show a time past zero.
        rule.onNode(stopwatchTimeAfterStart).assertIsDisplayed()
        click("RESUME")
        click("FS")
        click("STOP")
        shows("READY", "00:00:00", "START")
        click("START")
        // RESET right after START returns the stopwatch to zero.
        click("RESET")
        shows("READY", "00:00:00")
    }

    /**
     * This qualifier overrides the class-level window for this test only.
     */
    @Test
    @Config(qualifiers = "w900dp-h700dp")
    fun wideWindowPutsTheControlsBesideTheRing() {
        open("STOPPUHR • STOPWATCH")
        val ring = ring().getBoundsInRoot()
        val start = rule.onNodeWithText("START").getBoundsInRoot()
        // START's left edge lies at or beyond the ring's right edge, so the two sit side by side.
        assertTrue(start.left >= ring.right)
    }

    @Test
    fun tabletopPostureSplitsRingAndControlsAtTheHinge() {
        open("STOPPUHR • STOPWATCH")
        val density = rule.activity.resources.displayMetrics.density
        // A horizontal hinge from 420 to 440 dp across the full 411 dp width, converted to pixels
        // because the fold bounds are in pixels.
        val hinge = Rect(0, (420 * density).toInt(), (411 * density).toInt(), (440 * density).toInt())
        // A half-opened fold with a horizontal hinge is the tabletop posture.
        windowLayout.value = WindowLayoutInfo(listOf(object : FoldingFeature {
            override val bounds = hinge
            override val isSeparating = true
            override val occlusionType = FoldingFeature.OcclusionType.FULL
            override val orientation = FoldingFeature.Orientation.HORIZONTAL
            override val state = FoldingFeature.State.HALF_OPENED
        }))
        // Lets the layout recompose after the new window layout is emitted.
        rule.waitForIdle()
        // The ring must end above the hinge and START must begin below it; the bounds come back in
        // dp, so they compare with dp directly.
        assertTrue(ring().getBoundsInRoot().bottom <= 420.dp)
        assertTrue(rule.onNodeWithText("START").getBoundsInRoot().top >= 440.dp)
    }
}
