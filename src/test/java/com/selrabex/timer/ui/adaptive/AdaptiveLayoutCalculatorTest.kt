/*
 * Checks AdaptiveLayoutCalculator's mapping from a window's width, height and optional fold
 * metrics to a layout class, a fold posture and layout flags, and its ring sizing from a diameter.
 * The helpers take plain integers as dp, so each case reads as a window size. Each test builds
 * results and asserts on their fields, with no shared state between tests.
 */
package com.selrabex.timer.ui.adaptive

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdaptiveLayoutCalculatorTest {
    /**
     * Converts both sizes to dp and passes the fold through; leaving it null means the window has
     * no folding feature.
     */
    private fun calc(w: Int, h: Int, fold: FoldFeatureMetrics? = null) =
        AdaptiveLayoutCalculator.calculate(w.dp, h.dp, fold)

    /**
     * Bounds are given in dp as left, top, width and height, and the third constructor flag is
     * always false here.
     */
    private fun fold(horizontal: Boolean, halfOpened: Boolean, left: Int, top: Int, width: Int, height: Int) =
        FoldFeatureMetrics(horizontal, halfOpened, false, left.dp, top.dp, width.dp, height.dp)

    @Test
    fun screenClassesFollowSizeAndShape() {
        // A tall 412x915 window gets the standard portrait class, the Normal posture and all three
        // layout flags off.
        val phone = calc(412, 915)
        assertEquals(ScreenLayoutClass.STANDARD_PORTRAIT, phone.screenClass)
        assertEquals(FoldPosture.Normal, phone.posture)
        assertFalse(phone.useTwoPaneTimer || phone.useTwoColumnList || phone.useCompactChrome)

        // A small, nearly square 400x500 window counts as a cover display, with compact chrome and
        // 12dp padding.
        val cover = calc(400, 500)
        assertEquals(ScreenLayoutClass.COVER_COMPACT, cover.screenClass)
        assertTrue(cover.isCoverDisplay && cover.useCompactChrome)
        assertEquals(12.dp, cover.horizontalPadding)

        // A window wider than tall gets two panes and compact chrome but is never treated as a
        // cover display.
        val landscape = calc(700, 400)
        assertEquals(ScreenLayoutClass.COMPACT_LANDSCAPE, landscape.screenClass)
        assertTrue(landscape.useTwoPaneTimer && landscape.useCompactChrome)
        assertFalse(landscape.isCoverDisplay)

        // Tall and narrow is not cover-shaped: a narrow standard phone.
        val narrow = calc(300, 600)
        assertEquals(ScreenLayoutClass.STANDARD_PORTRAIT, narrow.screenClass)
        assertEquals(14.dp, narrow.horizontalPadding)

        // Expanded needs 5% more width than height for two panes.
        val wide = calc(840, 800)
        // 840 is exactly 800 × 1.05, so this is the smallest width that still gets the expanded
        // two-pane layout at this height.
        assertEquals(ScreenLayoutClass.UNFOLDED_EXPANDED, wide.screenClass)
        assertTrue(wide.useTwoPaneTimer && wide.useTwoColumnList)
        assertEquals(28.dp, wide.horizontalPadding)
        // A square 800x800 window misses the 5% margin and stays single-pane.
        assertFalse(calc(800, 800).useTwoPaneTimer)
    }

    @Test
    fun foldPosturesSplitAtTheHinge() {
        // A half-opened horizontal hinge at top 440 with a 20dp height gives Tabletop, which
        // carries the hinge's top and height.
        val tabletop = calc(700, 900, fold(horizontal = true, halfOpened = true, left = 0, top = 440, width = 700, height = 20))
        assertEquals(FoldPosture.Tabletop(440.dp, 20.dp), tabletop.posture)
        assertTrue(tabletop.useTwoPaneTimer)

        // A vertical half-opened hinge at left 270 gives Book, which carries the hinge's left edge
        // and width, and turns on both two-pane flags.
        val book = calc(560, 700, fold(horizontal = false, halfOpened = true, left = 270, top = 0, width = 20, height = 700))
        assertEquals(FoldPosture.Book(270.dp, 20.dp), book.posture)
        assertTrue(book.useTwoPaneTimer && book.useTwoColumnList)

        // A hinge leaving a pane under 140dp, or a flat fold, is FlatUnfolded.
        val lowHinge = calc(700, 900, fold(horizontal = true, halfOpened = true, left = 0, top = 100, width = 700, height = 0))
        // At top 100, the upper pane is only 100dp, so even a half-opened hinge falls back to
        // FlatUnfolded.
        assertEquals(FoldPosture.FlatUnfolded(isVerticalHinge = false), lowHinge.posture)
        assertFalse(lowHinge.useTwoPaneTimer)

        // A fold removes the cover-shape rule: 450x540 is a cover alone, a standard screen with a fold.
        assertEquals(ScreenLayoutClass.COVER_COMPACT, calc(450, 540).screenClass)
        val flat = calc(450, 540, fold(horizontal = false, halfOpened = false, left = 225, top = 0, width = 0, height = 540))
        // A flat vertical fold (halfOpened false) keeps its orientation in the posture while the
        // screen class drops to standard portrait.
        assertEquals(FoldPosture.FlatUnfolded(isVerticalHinge = true), flat.posture)
        assertEquals(ScreenLayoutClass.STANDARD_PORTRAIT, flat.screenClass)
    }

    @Test
    fun ringMetricsScaleWithDiameter() {
        // 280dp is the full-size reference: a 14dp stroke (1/20 of the diameter), 64sp text, 74sp
        // fullscreen text and a secondary label.
        val full = AdaptiveLayoutCalculator.ringMetricsForDiameter(280.dp)
        assertEquals(14.dp, full.strokeWidth)
        assertEquals(64.sp, full.timerFontSize)
        assertEquals(74.sp, full.timerFullscreenFontSize)
        assertTrue(full.showSecondaryLabel)

        val small = AdaptiveLayoutCalculator.ringMetricsForDiameter(140.dp)
        assertEquals(140.dp, small.diameter)
        // Half the diameter halves the stroke to 7dp, and at this size the secondary label is
        // hidden.
        assertEquals(7.dp, small.strokeWidth)
        assertFalse(small.showSecondaryLabel)
        // Scale floors at 0.40 (not 60/280): 64sp * 0.40 = 25.6sp.
        assertEquals(25.6f, AdaptiveLayoutCalculator.ringMetricsForDiameter(60.dp).timerFontSize.value, 0.01f)
    }
}
