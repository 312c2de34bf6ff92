package com.selrabex.timer.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Private to this file; same shape as HomeMenuItem but a distinct type.
 */
private data class WatchMenuEntry(
    val title: String,
    val subtitle: String,
    val accent: Color,
    val onClick: () -> Unit,
)
