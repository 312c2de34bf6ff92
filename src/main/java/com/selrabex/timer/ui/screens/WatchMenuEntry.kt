package com.selrabex.timer.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Same shape as HomeMenuItem but a distinct type; one entry of the cover menu.
 */
internal data class WatchMenuEntry(
    val title: String,
    val subtitle: String,
    val accent: Color,
    val onClick: () -> Unit,
)
