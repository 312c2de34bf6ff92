package com.selrabex.timer.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selrabex.timer.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Job 14: a cover-sized window gets the watch home, the cover menu and the cover timers. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h500dp")
class CoverDisplayTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun tap(description: String) = rule.onNodeWithContentDescription(description).performClick()
    // Settings reach the screen through DataStore, off the main thread, so each check waits.
    private fun shows(text: String) {
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(text).assertIsDisplayed()
    }
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun coverWatchMenuAndTimersRun() {
        // Home is the pomodoro watch: start, pause, resume, skip to the break, full reset.
        shows("25:00")
        shows("CYCLE 1 • FOCUS")
        tap("Start")
        tap("Pause")
        shows("PAUSED • WORK")
        tap("Resume")
        tap("Skip")
        shows("CYCLE 1 • SHORT BREAK")
        shows("05:00")
        tap("Full reset")
        shows("25:00")
        rule.onNodeWithContentDescription("Start").assertIsDisplayed()

        // The menu opens the cover clock, whose format toggles, and a preset with its rounds.
        tap("Menu")
        rule.onNodeWithText("Clock").performClick()
        rule.onNodeWithText("24H").performClick()
        shows("12H")
        back()
        rule.onNodeWithText("Tabata").performClick()
        shows("ROUND 1 / 8")
        back()

        // The cover stopwatch keeps hundredths and starts, pauses, resumes and resets.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Stopwatch"))
        rule.onNodeWithText("Stopwatch").performClick()
        shows("00:00:00")
        tap("Start")
        shows("RUNNING")
        tap("Pause")
        shows("PAUSED")
        tap("Resume")
        shows("RUNNING")
        tap("Reset")
        shows("READY")
        shows("00:00:00")
    }
}
