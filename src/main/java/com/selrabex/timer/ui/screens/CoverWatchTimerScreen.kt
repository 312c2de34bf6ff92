package com.selrabex.timer.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.selrabex.timer.engine.AppSettings
import com.selrabex.timer.engine.TimeFormat
import com.selrabex.timer.engine.TimeRounding
import com.selrabex.timer.engine.TimerConfig
import com.selrabex.timer.engine.TimerEngine
import com.selrabex.timer.engine.TimerSnapshot
import com.selrabex.timer.engine.TimerStatus
import com.selrabex.timer.ui.components.KeepScreenOnEffect
import com.selrabex.timer.ui.theme.LocalGrowPalette

/**
 * Interval, count up, count down and stopwatch as a watch face for the cover display. The caller
 * builds the config; the callbacks already act on it.
 */
@Composable
fun CoverWatchTimerScreen(
    config: TimerConfig,
    settings: AppSettings,
    activeSnapshot: TimerSnapshot?,
    onBind: () -> Unit,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onReset: () -> Unit,
) {
    val palette = LocalGrowPalette.current

    // Rebinds only when the config itself changes, e.g. a new countdown start or prep duration.
    LaunchedEffect(config) { onBind() }

    // The active snapshot shows only when it belongs to this config; another timer's run is never
    // shown here, a fresh engine's snapshot is.
    val snapshot = remember(activeSnapshot, config) {
        if (activeSnapshot != null && activeSnapshot.mode == config.mode && activeSnapshot.id == config.id) {
            activeSnapshot
        } else {
            TimerEngine(config).getSnapshot()
        }
    }

    // One pulse per phase change, finishing included; the phase the screen opens with gives none.
    var lastPhase by remember { mutableStateOf(snapshot.phase) }
    var pulseTrigger by remember { mutableIntStateOf(0) }
    LaunchedEffect(snapshot.phase) {
        if (snapshot.phase != lastPhase && snapshot.status != TimerStatus.IDLE) pulseTrigger++
        lastPhase = snapshot.phase
    }

    KeepScreenOnEffect(snapshot.status == TimerStatus.RUNNING && settings.keepScreenAwake)

    // Interval takes its phase colours; the other modes colour by status, as their main screens do.
    val accent = when {
        config is TimerConfig.Interval -> palette.phaseColor(snapshot.phase)
        snapshot.status == TimerStatus.RUNNING -> palette.training
        snapshot.status == TimerStatus.PAUSED -> palette.warning
        snapshot.status == TimerStatus.FINISHED -> palette.finished
        else -> palette.idle
    }
    val onAccent = if (config is TimerConfig.Interval) palette.onPhaseColor(snapshot.phase) else palette.onAccentText

    // Same formats as the main screens: the stopwatch shows hundredths, count up rounds down so a
    // second shows only once passed, the rest round up.
    val time = when (config) {
        is TimerConfig.Stopwatch -> TimeFormat.formatMMSSCC(snapshot.displayMs)
        is TimerConfig.CountUp -> TimeFormat.formatMMSS(snapshot.displayMs, TimeRounding.FLOOR)
        else -> TimeFormat.formatMMSS(snapshot.displayMs, TimeRounding.CEIL)
    }
    // Count up fills the ring once per minute, as CountUpScreen's ring does.
    val progress = when {
        config is TimerConfig.CountUp && snapshot.status != TimerStatus.FINISHED -> (snapshot.displayMs % 60_000) / 60_000f
        config is TimerConfig.Stopwatch && snapshot.status == TimerStatus.FINISHED -> 1f
        else -> snapshot.progress
    }

    CoverWatchFace(
        progress = progress,
        accent = accent,
        onAccent = onAccent,
        pulseTrigger = pulseTrigger,
        badge = if (snapshot.status == TimerStatus.PAUSED && config is TimerConfig.Interval) {
            "PAUSED • ${snapshot.phaseLabel}"
        } else {
            snapshot.phaseLabel
        },
        time = time,
        caption = if (config is TimerConfig.Interval) "ROUND ${snapshot.round} / ${snapshot.totalRounds}" else config.name,
        wideTime = config is TimerConfig.Stopwatch,
    ) {
        CoverRoundButton(Icons.Rounded.Replay, "Reset", onReset)
        CoverStartPauseButton(snapshot.status, palette.training, palette.onAccentText, onStart, onPause, onResume)
    }
}
