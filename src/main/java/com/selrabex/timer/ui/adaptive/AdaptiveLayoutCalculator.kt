/*
 * Turns a window size in dp, plus optional fold geometry, into one GrowAdaptiveLayout, and derives
 * ring sizes from a diameter. calculate resolves the fold posture first, then the screen class,
 * and both feed the two-pane and two-column flags. ringMetricsForDiameter scales each stroke and
 * font from a 280 dp reference and clamps each to its own range. The object holds no state.
 */
package com.selrabex.timer.ui.adaptive

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Calculates all layout decisions from the available window size.
 *
 * Cover/compact is derived from shape as well as absolute size.
 */
object AdaptiveLayoutCalculator {
    private const val EXPANDED_WIDTH_DP = 600f
    private const val NARROW_WIDTH_DP = 360f
    private const val COVER_SHORT_HEIGHT_DP = 520f
    private const val COVER_MAX_SHORT_SIDE_DP = 500f
    private const val COVER_MAX_LONG_SIDE_DP = 550f
    private const val COVER_MAX_ASPECT_RATIO = 1.45f
    private const val MIN_TABLETOP_PANE_DP = 140f
    private const val MIN_BOOK_PANE_DP = 160f
    private const val MIN_SIDE_BY_SIDE_COVER_WIDTH_DP = 320f
    private const val MAX_SIDE_BY_SIDE_COVER_HEIGHT_DP = 480f

    fun calculate(
        widthDp: Dp,
        heightDp: Dp,
        foldFeature: FoldFeatureMetrics? = null,
    ): GrowAdaptiveLayout {
        val width = widthDp.value
        val height = heightDp.value
        // The 1 dp floor keeps aspectRatio finite when a side is zero.
        val shortSide = minOf(width, height).coerceAtLeast(1f)
        val longSide = maxOf(width, height)
        val aspectRatio = longSide / shortSide
        val isNarrowWidth = width < NARROW_WIDTH_DP
        val isShortHeight = height < COVER_SHORT_HEIGHT_DP
        val isLandscape = width > height
        val posture = resolvePosture(width, height, foldFeature)

        // Example: 400 x 500 gives long side 500, short 400 and ratio 1.25, so coverShape is true;
        // 360 x 780 fails on the long side.
        val coverShape = longSide <= COVER_MAX_LONG_SIDE_DP &&
            shortSide <= COVER_MAX_SHORT_SIDE_DP &&
            aspectRatio <= COVER_MAX_ASPECT_RATIO
        val smallestKnownCover = width < 310f && height < 560f

        // Order matters: a wide, tall window is expanded before any cover test, and the
        // cover-shape test applies only in Normal posture. Example: 700 x 400 is short, so not
        // expanded, fails coverShape and becomes COMPACT_LANDSCAPE.
        val screenClass = when {
            width >= EXPANDED_WIDTH_DP && !isShortHeight -> ScreenLayoutClass.UNFOLDED_EXPANDED
            (coverShape || smallestKnownCover) && posture is FoldPosture.Normal -> ScreenLayoutClass.COVER_COMPACT
            isShortHeight && isLandscape -> ScreenLayoutClass.COMPACT_LANDSCAPE
            isShortHeight -> ScreenLayoutClass.COVER_COMPACT
            else -> ScreenLayoutClass.STANDARD_PORTRAIT
        }

        val isCoverDisplay = screenClass == ScreenLayoutClass.COVER_COMPACT
        val useCompactChrome = isCoverDisplay || screenClass == ScreenLayoutClass.COMPACT_LANDSCAPE
        // Tabletop and Book always split the timer; otherwise a cover screen splits only at 320 dp
        // or more wide and 480 dp or less tall, and an expanded one only when width is at least
        // 1.05 times height.
        val useTwoPaneTimer = when (posture) {
            is FoldPosture.Tabletop,
            is FoldPosture.Book,
            -> true
            else -> when (screenClass) {
                ScreenLayoutClass.COMPACT_LANDSCAPE -> true
                ScreenLayoutClass.COVER_COMPACT -> {
                    width >= MIN_SIDE_BY_SIDE_COVER_WIDTH_DP &&
                        height <= MAX_SIDE_BY_SIDE_COVER_HEIGHT_DP
                }
                ScreenLayoutClass.UNFOLDED_EXPANDED -> width >= height * 1.05f
                ScreenLayoutClass.STANDARD_PORTRAIT -> false
            }
        }
        // Book posture lowers the two-column threshold from 600 to 540 dp.
        val useTwoColumnList = when (posture) {
            is FoldPosture.Book -> width >= 540f
            else -> width >= EXPANDED_WIDTH_DP
        }

        return GrowAdaptiveLayout(
            widthDp = widthDp,
            heightDp = heightDp,
            screenClass = screenClass,
            posture = posture,
            isNarrowWidth = isNarrowWidth,
            isShortHeight = isShortHeight,
            isCoverDisplay = isCoverDisplay,
            useTwoPaneTimer = useTwoPaneTimer,
            useTwoColumnList = useTwoColumnList,
            useCompactChrome = useCompactChrome,
        )
    }

    private fun resolvePosture(
        widthDp: Float,
        heightDp: Float,
        foldFeature: FoldFeatureMetrics?,
    ): FoldPosture {
        // No fold feature means Normal posture.
        if (foldFeature == null) return FoldPosture.Normal
        val separated = foldFeature.isHalfOpened || foldFeature.isSeparating
        if (separated && foldFeature.isHorizontal) {
            val topPane = foldFeature.topDp.value
            // The bottom pane is what remains below the hinge: height 800, top 390 and hinge 20
            // give 390 dp, so both panes pass 140.
            val bottomPane = heightDp - (foldFeature.topDp.value + foldFeature.heightDp.value)
            if (topPane >= MIN_TABLETOP_PANE_DP && bottomPane >= MIN_TABLETOP_PANE_DP) {
                return FoldPosture.Tabletop(foldFeature.topDp, foldFeature.heightDp)
            }
        }
        if (separated && !foldFeature.isHorizontal) {
            val leftPane = foldFeature.leftDp.value
            val rightPane = widthDp - (foldFeature.leftDp.value + foldFeature.widthDp.value)
            if (leftPane >= MIN_BOOK_PANE_DP && rightPane >= MIN_BOOK_PANE_DP) {
                return FoldPosture.Book(foldFeature.leftDp, foldFeature.widthDp)
            }
        }
        // Reached when the fold is neither half-opened nor separating, or a pane is too small; the
        // flag is true for a vertical fold.
        return FoldPosture.FlatUnfolded(!foldFeature.isHorizontal)
    }

    fun ringMetricsForDiameter(diameter: Dp): RingMetrics {
        // Diameters below 100 are scaled as 100, but the returned diameter is the one passed in.
        // Example: 140 gives scale 0.5, stroke 7 dp, timer font 32 sp, and no secondary label
        // since 140 is below 165.
        val safeDiameter = diameter.value.coerceAtLeast(100f)
        val scale = (safeDiameter / 280f).coerceIn(0.40f, 1.25f)
        return RingMetrics(
            diameter = diameter,
            strokeWidth = (14f * scale).coerceIn(6f, 17f).dp,
            clockStrokeWidth = (10f * scale).coerceIn(5f, 13f).dp,
            timerFontSize = (64f * scale).coerceIn(24f, 80f).sp,
            timerFullscreenFontSize = (74f * scale).coerceIn(28f, 92f).sp,
            stopwatchFontSize = (46f * scale).coerceIn(18f, 58f).sp,
            stopwatchFullscreenFontSize = (52f * scale).coerceIn(20f, 66f).sp,
            clockFontSize = (64f * scale).coerceIn(24f, 80f).sp,
            primaryLabelFontSize = (16f * scale).coerceIn(10f, 20f).sp,
            secondaryLabelFontSize = (13f * scale).coerceIn(9f, 16f).sp,
            showSecondaryLabel = safeDiameter >= 165f,
            innerSpacing = (6f * scale).coerceIn(2f, 8f).dp,
        )
    }
}
