/*
 * Describes one home menu entry: its two texts, accent color and click action.
 */
package com.selrabex.timer.ui.screens

import androidx.compose.ui.graphics.Color

internal data class HomeMenuItem(
    val title: String,
    val subtitle: String,
    val accentColor: Color,
    val onClick: () -> Unit,
)
