package com.selrabex.timer.ui.adaptive

import androidx.compose.ui.unit.Dp

/**
 * Sealed, so a when over postures must cover all four cases or add an else.
 */
sealed interface FoldPosture {
    data object Normal : FoldPosture

    /** Vertical hinge — two panes side by side. */
    data class Book(
        val hingeLeftDp: Dp,
        val hingeWidthDp: Dp,
    ) : FoldPosture

    /** Horizontal hinge — tabletop-style split. */
    data class Tabletop(
        val hingeTopDp: Dp,
        val hingeHeightDp: Dp,
    ) : FoldPosture

    /** Fully unfolded and flat. */
    data class FlatUnfolded(
        val isVerticalHinge: Boolean,
    ) : FoldPosture
}
