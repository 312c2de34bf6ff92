/*
 * Two test classes cover left-edge swipe-back. SwipeBackTest drives MainActivity under Robolectric
 * at a fixed phone size. It opens the count-up screen, then uses edge swipes and injected system
 * back events to check whether the screen pops, springs back or stays locked in fullscreen.
 * SwipeBackEvaluatorTest checks SwipeBackEvaluator's pure calculations: zone and distance widths
 * from the screen width, the start and direction checks, the commit decision and the visual
 * progress.
 */
package com.selrabex.timer.ui.gesture

import androidx.activity.BackEventCompat
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selrabex.timer.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The qualifiers fix the window at 411x891dp, so the screen-derived widths are the same on every
 * run.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SwipeBackTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Scrolls the list until the count-up entry exists, opens it, and confirms arrival by the "MAX
     * 99:59" text; later checks on that text show whether the screen was popped.
     */
    private fun openCountUp() {
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("AUFWÄRTS • COUNT UP"))
        rule.onNodeWithText("AUFWÄRTS • COUNT UP").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("MAX 99:59").assertExists()
    }

    /**
     * Starts 1px from the left edge, inside the edge zone, and ends at a fraction of the root
     * width. The wait lets the spring-back or pop settle before any assertion.
     */
    private fun edgeSwipe(toX: Float, ms: Long) {
        rule.onRoot().performTouchInput { swipeRight(startX = 1f, endX = toX * width, durationMillis = ms) }
        rule.waitForIdle()
    }

    @Test
    fun edgeSwipeAndSystemBackPopTheScreenButNotARunningFullscreenTimer() {
        openCountUp()
        // A short slow swipe springs back.
        edgeSwipe(0.12f, 1_000)
        rule.onNodeWithText("MAX 99:59").assertExists()
        // Travelling six tenths of the width in 300ms commits, so the count-up screen is gone.
        edgeSwipe(0.6f, 300)
        rule.onNodeWithText("MAX 99:59").assertDoesNotExist()

        // A system back gesture shows the container's reveal: a cancel springs back, an end pops.
        openCountUp()
        // Back events are injected straight into the activity's dispatcher, on the UI thread, to
        // mimic a predictive back gesture.
        val dispatcher = rule.activity.onBackPressedDispatcher
        // Starts a left-edge gesture and moves it to progress 0.5 (touch x, touch y, progress,
        // edge), checks that the "Swipe Back" reveal is shown, then runs the given ending.
        fun systemBack(end: () -> Unit) {
            rule.runOnUiThread {
                dispatcher.dispatchOnBackStarted(BackEventCompat(0f, 400f, 0f, BackEventCompat.EDGE_LEFT))
                dispatcher.dispatchOnBackProgressed(BackEventCompat(200f, 400f, 0.5f, BackEventCompat.EDGE_LEFT))
            }
            rule.waitForIdle()
            rule.onNodeWithContentDescription("Swipe Back").assertExists()
            rule.runOnUiThread(end)
            rule.waitForIdle()
        }
        // A cancel removes the reveal and leaves the screen in place.
        systemBack { dispatcher.dispatchOnBackCancelled() }
        rule.onNodeWithContentDescription("Swipe Back").assertDoesNotExist()
        rule.onNodeWithText("MAX 99:59").assertExists()
        // Completing through onBackPressed pops the screen, just as a committed edge swipe does.
        systemBack { dispatcher.onBackPressed() }
        rule.onNodeWithText("MAX 99:59").assertDoesNotExist()

        // While a timer runs in fullscreen, the same committing swipe is blocked: EXIT FS stays,
        // and a toast explains why.
        openCountUp()
        rule.onNodeWithText("START").performClick()
        rule.onNodeWithText("FS").performClick()
        rule.waitForIdle()
        edgeSwipe(0.6f, 300)
        rule.onNodeWithText("EXIT FS").assertExists()
        assertTrue(ShadowToast.showedToast("Fullscreen locked \u2014 tap EXIT FS to leave"))
    }
}

class SwipeBackEvaluatorTest {
    private val e = SwipeBackEvaluator

    @Test
    fun widthsScaleWithTheScreenWithinTheirClamps() {
        // Phone, small-tablet and tablet fractions, then the lower and upper clamps.
        assertEquals(57.6f, e.edgeZoneWidthDp(360f).value, 0.01f)
        // 57.6 is 16% of 360, 67.9 is 14% of 485 and 60 is 10% of 600.
        assertEquals(67.9f, e.edgeZoneWidthDp(485f).value, 0.01f)
        assertEquals(60f, e.edgeZoneWidthDp(600f).value, 0.01f)
        // 200 × 16% = 32 is raised to 42; 590 × 14% is capped at 68; 1000 × 10% = 100 is capped at
        // 84.
        assertEquals(42f, e.edgeZoneWidthDp(200f).value, 0.01f)
        assertEquals(68f, e.edgeZoneWidthDp(590f).value, 0.01f)
        assertEquals(84f, e.edgeZoneWidthDp(1000f).value, 0.01f)
        // 100.8 is 28% of 360; 200 gives 56, which is raised to 72; 1000 gives 280, which is
        // capped at 168.
        assertEquals(100.8f, e.commitDistanceDp(360f).value, 0.01f)
        assertEquals(72f, e.commitDistanceDp(200f).value, 0.01f)
        assertEquals(168f, e.commitDistanceDp(1000f).value, 0.01f)
        // 41.1 is 10% of 411, floored at 32 and capped at 64.
        assertEquals(41.1f, e.minFlickDistanceDp(411f).value, 0.01f)
        assertEquals(32f, e.minFlickDistanceDp(200f).value, 0.01f)
        assertEquals(64f, e.minFlickDistanceDp(1000f).value, 0.01f)
    }

    @Test
    fun swipeStartsInTheEdgeZoneAndMustBeMostlyRightward() {
        // The zone bound is inclusive: 50 is inside a 50px zone, 50.5 is not.
        assertTrue(e.isWithinLeftEdgeZone(0f, 50f))
        assertTrue(e.isWithinLeftEdgeZone(50f, 50f))
        assertFalse(e.isWithinLeftEdgeZone(50.5f, 50f))
        // dx equal to the slop is not enough. With dx 30, a vertical drift of 20 passes but 21
        // fails.
        assertFalse(e.isIntentionalRightwardSwipe(dx = 8f, dy = 0f, touchSlopPx = 8f))
        assertTrue(e.isIntentionalRightwardSwipe(dx = 30f, dy = -20f, touchSlopPx = 8f))
        assertFalse(e.isIntentionalRightwardSwipe(dx = 30f, dy = 21f, touchSlopPx = 8f))
    }

    /**
     * As the cases below show, the fixed 100, 30 and 600 act as the commit distance, the minimum
     * flick distance and the flick velocity.
     */
    private fun commits(
        distance: Float,
        velocity: Float,
        canNavigateBack: Boolean = true,
        cancelled: Boolean = false,
    ) = e.shouldCommitBack(canNavigateBack, distance, velocity, 100f, 30f, 600f, cancelled)

    @Test
    fun commitNeedsHistoryAndEitherTheCommitDistanceOrAFlick() {
        // 100 reaches the distance; 30 at 600 is a flick; 29 is too short at any speed; 99 at 599
        // misses both; no history or a cancel always refuses.
        assertTrue(commits(100f, 0f))
        assertTrue(commits(30f, 600f))
        assertFalse(commits(29f, 5000f))
        assertFalse(commits(99f, 599f))
        assertFalse(commits(0f, 5000f))
        assertFalse(commits(200f, 5000f, canNavigateBack = false))
        assertFalse(commits(200f, 5000f, cancelled = true))
    }

    @Test
    fun visualProgressIsTheCommitFractionKeptInZeroToOne() {
        // Progress is distance divided by the commit distance, clamped to 0..1; a zero commit
        // distance yields 0 instead of dividing.
        assertEquals(0.5f, e.visualProgress(50f, 100f), 0f)
        assertEquals(1f, e.visualProgress(150f, 100f), 0f)
        assertEquals(0f, e.visualProgress(-10f, 100f), 0f)
        assertEquals(0f, e.visualProgress(50f, 0f), 0f)
    }
}
