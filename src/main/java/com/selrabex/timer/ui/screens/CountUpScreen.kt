/*
 * Renders a count-up stopwatch screen that shows a timer snapshot supplied from outside and passes
 * user actions back through callbacks, rather than keeping time itself. On entering composition it
 * binds one fixed CountUp config. While the incoming snapshot is null or belongs to another mode,
 * it shows the initial snapshot of a fresh TimerEngine built from that config. Status changes set
 * the accent color, bump a pulse counter on finish, switch to fullscreen when running if the
 * setting asks for it, and drive the keep-screen-on and fullscreen-lock effects.
 */
package com.selrabex.timer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selrabex.timer.engine.AppSettings
import com.selrabex.timer.engine.MAX_TIMER_SEC
import com.selrabex.timer.engine.TimeFormat
import com.selrabex.timer.engine.TimeRounding
import com.selrabex.timer.engine.TimerConfig
import com.selrabex.timer.engine.TimerEngine
import com.selrabex.timer.engine.TimerMode
import com.selrabex.timer.engine.TimerSnapshot
import com.selrabex.timer.engine.TimerStatus
import com.selrabex.timer.ui.components.AdaptiveTimerLayout
import com.selrabex.timer.ui.components.FullscreenLockEffect
import com.selrabex.timer.ui.components.GrowProgressRing
import com.selrabex.timer.ui.components.GrowTopBar
import com.selrabex.timer.ui.components.KeepScreenOnEffect
import com.selrabex.timer.ui.components.PhaseBadgePill
import com.selrabex.timer.ui.components.TimerControlsBar
import com.selrabex.timer.ui.theme.LocalGrowPalette

/**
 * activeSnapshot is expected to carry the latest engine state. This screen only reads its status,
 * displayMs and phaseLabel and never changes it.
 */
@Composable
fun CountUpScreen(
    settings: AppSettings,
    activeSnapshot: TimerSnapshot?,
    onBind: (TimerConfig.CountUp) -> Unit,
    onStart: (TimerConfig.CountUp) -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onReset: () -> Unit,
    onBack: () -> Unit
) {
    val palette = LocalGrowPalette.current

    // Remembered without keys, so the same config instance goes to onBind, onStart and the
    // snapshot key for as long as the screen stays composed. Its length is capped at
    // MAX_TIMER_SEC.
    val config = remember {
        TimerConfig.CountUp(
            id = "countup",
            name = "Aufwärts",
            maxSec = MAX_TIMER_SEC // Capped at 99:59
        )
    }

    // rememberSaveable keeps fullscreen across configuration changes, while pulseTrigger starts
    // again at 0 when the screen is recreated.
    var isFullscreen by rememberSaveable { mutableStateOf(false) }
    var pulseTrigger by remember { mutableIntStateOf(0) }

    // Keyed on Unit, so binding happens once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        onBind(config)
    }

    // Recomputed only when activeSnapshot or config changes. A snapshot from another mode is
    // ignored, and each time this fallback is taken a new TimerEngine is built just to read its
    // starting state.
    val snapshot = remember(activeSnapshot, config) {
        if (activeSnapshot != null && activeSnapshot.mode == TimerMode.COUNTUP) {
            activeSnapshot
        } else {
            // Lokaler UI-Startzustand aus einer frischen CountUp-Engine
            TimerEngine(config).getSnapshot()
        }
    }

    // Keyed on status alone, so it runs once per status transition. Entering FINISHED adds exactly
    // one pulse even if displayMs keeps updating. Fullscreen is switched on only when the setting
    // is enabled and fullscreen is not already on.
    LaunchedEffect(snapshot.status) {
        if (snapshot.status == TimerStatus.FINISHED) {
            pulseTrigger += 1
        }
        if (snapshot.status == TimerStatus.RUNNING && settings.fullscreenMode && !isFullscreen) {
            isFullscreen = true
        }
    }

    // The screen stays awake only while running and only if the setting is on. When paused or idle
    // the flag is released.
    KeepScreenOnEffect(snapshot.status == TimerStatus.RUNNING && settings.keepScreenAwake)
    FullscreenLockEffect(isFullscreen, snapshot.status == TimerStatus.RUNNING)

    // The when covers all four statuses, so adding a status forces a color choice here.
    val accentColor = when (snapshot.status) {
        TimerStatus.FINISHED -> palette.finished
        TimerStatus.RUNNING -> palette.training
        TimerStatus.PAUSED -> palette.warning
        TimerStatus.IDLE -> palette.idle
    }

    val containerColor = palette.bg
    val contentColor = palette.onAccentText

    // Minuten-Ring: füllt sich linear über jede Minute
    val ringProgress = when (snapshot.status) {
        // FINISHED forces a full ring and IDLE an empty one. RUNNING and PAUSED fall into the else
        // branch: for example displayMs 90_500 gives 30_500 / 60_000 ≈ 0.51, and the ring empties
        // again at each whole minute.
        TimerStatus.FINISHED -> 1f
        TimerStatus.IDLE -> 0f
        else -> (snapshot.displayMs % 60_000) / 60_000f
    }

    // The lambda is rebuilt whenever the snapshot or any captured input changes, so it always acts
    // on the current status. IDLE and FINISHED both start again with config. Fullscreen is entered
    // at once, without waiting for the RUNNING effect above.
    val toggleStartPause: () -> Unit = remember(snapshot, onPause, onResume, onStart, config, settings, isFullscreen) {
        {
            when (snapshot.status) {
                TimerStatus.RUNNING -> onPause()
                TimerStatus.PAUSED -> onResume()
                else -> {
                    onStart(config)
                    if (settings.fullscreenMode) isFullscreen = true
                }
            }
        }
    }

    // In fullscreen the top bar is dropped and the layout pads only for the status bar. Otherwise
    // it uses the Scaffold padding. Stop leaves fullscreen before calling onReset.
    Scaffold(
        topBar = {
            if (!isFullscreen) {
                GrowTopBar(title = "AUFWÄRTS • COUNT UP", onBack = onBack)
            }
        },
        containerColor = containerColor
    ) { paddingValues ->
        AdaptiveTimerLayout(
            topPadding = if (isFullscreen) 0.dp else paddingValues.calculateTopPadding(),
            isFullscreen = isFullscreen,
            badge = {
                PhaseBadgePill(
                    label = snapshot.phaseLabel,
                    accentColor = accentColor,
                    contentColor = contentColor,
                    compact = it
                )
            },
            ring = {
                GrowProgressRing(
                    progress = ringProgress,
                    accentColor = accentColor,
                    pulseTrigger = pulseTrigger,
                    maxDiameter = it
                ) { metrics ->
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // The font size switches between the fullscreen and normal metric, with
                        // line height 1.08 times that size. The text is held to one unwrapped line
                        // so the digits never break inside the ring.
                        Text(
                            TimeFormat.formatMMSS(snapshot.displayMs, TimeRounding.FLOOR),
                            color = palette.textPrimary,
                            fontSize = if (isFullscreen) metrics.timerFullscreenFontSize else metrics.timerFontSize,
                            lineHeight = (if (isFullscreen) metrics.timerFullscreenFontSize else metrics.timerFontSize) * 1.08f,
                            softWrap = false,
                            maxLines = 1,
                            style = MaterialTheme.typography.displayLarge,
                        )
                        // The max hint appears only outside fullscreen and only when the ring
                        // metrics allow a secondary label.
                        if (!isFullscreen && metrics.showSecondaryLabel) {
                            Spacer(Modifier.height(metrics.innerSpacing))
                            Text(
                                "MAX 99:59",
                                color = palette.textSecondary,
                                fontSize = metrics.secondaryLabelFontSize,
                                softWrap = false,
                                maxLines = 1
                            )
                        }
                    }
                }
            },
            controls = { compactPane ->
                TimerControlsBar(
                    status = snapshot.status,
                    accentColor = palette.training,
                    onAccentText = contentColor,
                    isFullscreen = isFullscreen,
                    fullscreenLabel = "FS",
                    onReset = onReset,
                    onStartPause = toggleStartPause,
                    onEnterFullscreen = { isFullscreen = true },
                    onStop = {
                        isFullscreen = false
                        onReset()
                    },
                    onExitFullscreen = { isFullscreen = false },
                    compact = compactPane,
                    modifier = Modifier.padding(bottom = if (compactPane) 2.dp else 10.dp)
                )
            },
            modifier = Modifier.then(
                if (isFullscreen) Modifier.statusBarsPadding() else Modifier.padding(paddingValues)
            )
        )
    }
}
