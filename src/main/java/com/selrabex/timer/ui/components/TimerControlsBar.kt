package com.selrabex.timer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrabex.timer.engine.TimerStatus
import com.selrabex.timer.ui.theme.LocalGrowPalette

/**
 * Windowed: RESET, START/PAUSE/RESUME, the optional skip and, when [onEnterFullscreen] is given,
 * [fullscreenLabel]. Fullscreen: STOP ([onStop] leaves fullscreen and resets), the start/pause
 * button, the optional skip and EXIT FS ([onExitFullscreen] leaves only).
 */
@Composable
fun TimerControlsBar(
    status: TimerStatus,
    accentColor: Color,
    onAccentText: Color,
    isFullscreen: Boolean,
    onReset: () -> Unit,
    onStartPause: () -> Unit,
    onStop: () -> Unit,
    onExitFullscreen: () -> Unit,
    modifier: Modifier = Modifier,
    fullscreenLabel: String = "FS",
    onEnterFullscreen: (() -> Unit)? = null,
    skipLabel: String = "SKIP",
    onSkip: (() -> Unit)? = null,
    compact: Boolean = false,
) {
    val palette = LocalGrowPalette.current
    val startPauseLabel = when (status) {
        TimerStatus.RUNNING -> "PAUSE"
        TimerStatus.PAUSED -> "RESUME"
        TimerStatus.IDLE, TimerStatus.FINISHED -> "START"
    }
    Row(
        modifier = modifier.widthIn(max = 560.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isFullscreen) {
            ControlButton("STOP", onStop, palette.danger, palette.onAccentText, compact)
        } else {
            ControlButton("RESET", onReset, palette.surfaceAlt, palette.textPrimary, compact)
        }
        ControlButton(startPauseLabel, onStartPause, accentColor, onAccentText, compact, weight = 1.5f)
        if (onSkip != null) {
            ControlButton(skipLabel, onSkip, palette.surfaceAlt, palette.textPrimary, compact)
        }
        if (isFullscreen) {
            ControlButton("EXIT FS", onExitFullscreen, palette.surfaceAlt, palette.textPrimary, compact)
        } else if (onEnterFullscreen != null) {
            ControlButton(fullscreenLabel, onEnterFullscreen, palette.surfaceAlt, palette.textPrimary, compact)
        }
    }
}

@Composable
private fun RowScope.ControlButton(
    label: String,
    onClick: () -> Unit,
    containerColor: Color,
    contentColor: Color,
    compact: Boolean,
    weight: Float = 1f,
) {
    Button(
        onClick = onClick,
        modifier = Modifier.weight(weight).heightIn(min = if (compact) 40.dp else 52.dp),
        shape = RoundedCornerShape(if (compact) 12.dp else 16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = containerColor, contentColor = contentColor),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
    ) {
        Text(
            text = label,
            fontSize = if (compact) 13.sp else 15.sp,
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1,
        )
    }
}
