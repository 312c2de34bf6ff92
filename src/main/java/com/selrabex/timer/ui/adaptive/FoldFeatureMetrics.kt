/*
 * Carries a folding feature's orientation, state, separation flag and bounds converted to dp.
 */
package com.selrabex.timer.ui.adaptive

import androidx.compose.ui.unit.Dp

data class FoldFeatureMetrics(
    val isHorizontal: Boolean,
    val isHalfOpened: Boolean,
    val isSeparating: Boolean,
    val leftDp: Dp,
    val topDp: Dp,
    val widthDp: Dp,
    val heightDp: Dp,
)
