package com.selrabex.timer.ui.adaptive

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Window size and fold posture, with the layout choices derived from them.
 */
data class GrowAdaptiveLayout(
    val widthDp: Dp,
    val heightDp: Dp,
    val screenClass: ScreenLayoutClass,
    val posture: FoldPosture,
    val isNarrowWidth: Boolean,
    val isShortHeight: Boolean,
    val isCoverDisplay: Boolean,
    val useTwoPaneTimer: Boolean,
    val useTwoColumnList: Boolean,
    val useCompactChrome: Boolean,
) {
    val horizontalPadding: Dp
        get() = when {
            // Branch order matters: compact chrome wins over narrow width and the expanded class,
            // so a compact expanded window gets 12.dp.
            useCompactChrome -> 12.dp
            isNarrowWidth -> 14.dp
            screenClass == ScreenLayoutClass.UNFOLDED_EXPANDED -> 28.dp
            else -> 20.dp
        }

    val timerVerticalPadding: Dp
        get() = when {
            // Compact chrome is checked first here too, overriding the expanded 20.dp.
            useCompactChrome -> 8.dp
            screenClass == ScreenLayoutClass.UNFOLDED_EXPANDED -> 20.dp
            else -> 14.dp
        }

    val listItemSpacing: Dp
        get() = when {
            useCompactChrome -> 8.dp
            screenClass == ScreenLayoutClass.UNFOLDED_EXPANDED -> 14.dp
            else -> 12.dp
        }
}
