/*
 * Shows a single stopwatch and turns its buttons into callbacks. The caller owns the running timer
 * and sends its state back as activeSnapshot. On first composition the screen hands its fixed
 * stopwatch config to onBind. After that, every shown value (status, progress, phase label,
 * elapsed time) comes from the snapshot chosen below. The status picks the accent colour, keeps
 * the screen awake, drives the fullscreen lock and routes the start/pause button, while local
 * saveable fullscreen state hides the top bar and secondary label and swaps the layout padding.
 */
package com.selrabex.timer.ui.screens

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
import com.selrabex.timer.engine.MAX_STOPWATCH_MS
import com.selrabex.timer.engine.TimeFormat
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

@Composable
fun StopwatchScreen(
    settings: AppSettings,
    activeSnapshot: TimerSnapshot?,
    onBind: (TimerConfig.Stopwatch) -> Unit,
    onStart: (TimerConfig.Stopwatch) -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onReset: () -> Unit,
    onBack: () -> Unit
) {
    val palette = LocalGrowPalette.current

    // Remembered without keys, so the same config instance goes to onBind, onStart and the
    // snapshot fallback for the whole life of this composition.
    val config = remember { TimerConfig.Stopwatch("stopwatch", "Stoppuhr", MAX_STOPWATCH_MS) }
    // rememberSaveable keeps fullscreen across configuration changes such as rotation, while
    // pulseTrigger below is plain remember and restarts at 0.
    var isFullscreen by rememberSaveable { mutableStateOf(false) }
    // A counter rather than a flag, so each finish hands GrowProgressRing a new value even if the
    // screen has finished before.
    var pulseTrigger by remember { mutableIntStateOf(0) }

    // Keyed on Unit, so the bind runs once when the screen enters composition and not on every
    // recomposition.
    LaunchedEffect(Unit) {
        onBind(config)
    }

    // When nothing is active, or the active timer is in another mode, a snapshot from a fresh
    // TimerEngine built from this config is shown instead, so another mode's values never appear
    // here.
    val snapshot = remember(activeSnapshot, config) {
        if (activeSnapshot != null && activeSnapshot.mode == TimerMode.STOPWATCH) activeSnapshot
        else TimerEngine(config).getSnapshot()
    }
    val status = snapshot.status

    // Keyed on status, so it runs once per status change rather than per tick: a change to
    // FINISHED bumps the pulse counter once, and a change to RUNNING enters fullscreen when the
    // setting asks for it.
    LaunchedEffect(status) {
        if (snapshot.status == TimerStatus.FINISHED) pulseTrigger++
        if (snapshot.status == TimerStatus.RUNNING && settings.fullscreenMode && !isFullscreen) {
            isFullscreen = true
        }
    }

    // The screen is kept awake only while the stopwatch runs and the keepScreenAwake setting is
    // on.
    KeepScreenOnEffect(snapshot.status == TimerStatus.RUNNING && settings.keepScreenAwake)
    FullscreenLockEffect(isFullscreen, snapshot.status == TimerStatus.RUNNING)

    // Any status other than running, finished or paused falls through to the idle colour.
    val accent = when (snapshot.status) {
        TimerStatus.RUNNING -> palette.training
        TimerStatus.FINISHED -> palette.finished
        TimerStatus.PAUSED -> palette.warning
        else -> palette.idle
    }

    // The keys include snapshot, so the lambda is rebuilt for each new snapshot; without that, the
    // button would branch on a stale status.
    val toggleStartPause = remember(snapshot, onStart, config, onPause, onResume, settings) {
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

    Scaffold(
        topBar = {
            if (!isFullscreen) {
                GrowTopBar(title = "STOPPUHR • STOPWATCH", onBack = onBack)
            }
        },
        containerColor = palette.bg
    ) { paddingValues ->
        val topPadding = if (isFullscreen) 0.dp else paddingValues.calculateTopPadding()
        // The ring shows full progress whenever the status is FINISHED, whatever progress the
        // snapshot reports. The control bar always uses the training colour, and its stop action
        // leaves fullscreen before resetting.
        AdaptiveTimerLayout(
            topPadding = topPadding,
            isFullscreen = isFullscreen,
            badge = { compact ->
                PhaseBadgePill(
                    label = snapshot.phaseLabel,
                    accentColor = accent,
                    contentColor = palette.onAccentText,
                    compact = compact
                )
            },
            ring = { maxDiameter ->
                GrowProgressRing(
                    progress = if (snapshot.status == TimerStatus.FINISHED) 1f else snapshot.progress,
                    accentColor = accent,
                    pulseTrigger = pulseTrigger,
                    maxDiameter = maxDiameter
                ) { metrics ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The label below names the fields of this text as minutes, seconds and
                        // hundredths.
                        val rawText = TimeFormat.formatMMSSCC(snapshot.displayMs)
                        // The ring metrics supply both sizes, and the line height is 1.08 times
                        // the font size; with softWrap off and maxLines 1, the time stays on one
                        // line.
                        val fontSize =
                            if (isFullscreen) metrics.stopwatchFullscreenFontSize else metrics.stopwatchFontSize
                        Text(
                            text = rawText,
                            color = palette.textPrimary,
                            fontSize = fontSize,
                            lineHeight = fontSize * 1.08f,
                            style = MaterialTheme.typography.displayMedium,
                            softWrap = false,
                            maxLines = 1
                        )
                        // The field label appears only outside fullscreen and only when the ring
                        // metrics report room for it.
                        if (!isFullscreen && metrics.showSecondaryLabel) {
                            Spacer(modifier = Modifier.height(metrics.innerSpacing))
                            Text(
                                text = "MM : SS : 1/100",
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
                    status = status,
                    accentColor = palette.training,
                    onAccentText = palette.onAccentText,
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
            modifier = if (isFullscreen) {
                // In fullscreen the top bar is hidden and the top padding above is zero, so only
                // the status bar inset is kept clear.
                Modifier.statusBarsPadding()
            } else {
                // Outside fullscreen, the Scaffold's padding keeps the content below the top bar.
                Modifier.padding(paddingValues)
            }
        )
    }
}
