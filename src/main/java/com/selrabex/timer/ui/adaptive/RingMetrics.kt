/*
 * Groups the sizes a ring display needs: diameter, stroke widths, font sizes for timer, stopwatch
 * and clock text in normal and fullscreen form, label sizes and inner spacing.
 */
package com.selrabex.timer.ui.adaptive

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * As a data class it compares by value, and copy varies one field at a time.
 */
data class RingMetrics(
    val diameter: Dp,
    val strokeWidth: Dp,
    val clockStrokeWidth: Dp,
    val timerFontSize: TextUnit,
    val timerFullscreenFontSize: TextUnit,
    val stopwatchFontSize: TextUnit,
    val stopwatchFullscreenFontSize: TextUnit,
    val clockFontSize: TextUnit,
    val primaryLabelFontSize: TextUnit,
    val secondaryLabelFontSize: TextUnit,
    val showSecondaryLabel: Boolean,
    val innerSpacing: Dp,
)
