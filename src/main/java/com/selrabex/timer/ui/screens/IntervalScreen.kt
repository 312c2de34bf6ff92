/*
 * Draws an interval workout timer and forwards start, pause, resume and reset to the caller's
 * callbacks instead of running the timer itself. The shown state is either the caller's live
 * snapshot, if it matches this config, or a preview snapshot from a new TimerEngine that is never
 * started. The screen keeps only three pieces of its own state: whether it is fullscreen, a pulse
 * counter and the last phase it saw. Phase colours, badge text and a summary line are derived from
 * the snapshot and passed into the badge, ring and controls slots of AdaptiveTimerLayout.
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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selrabex.timer.engine.AppSettings
import com.selrabex.timer.engine.TimeFormat
import com.selrabex.timer.engine.TimeRounding
import com.selrabex.timer.engine.TimerConfig
import com.selrabex.timer.engine.TimerEngine
import com.selrabex.timer.engine.TimerMode
import com.selrabex.timer.engine.TimerSnapshot
import com.selrabex.timer.engine.TimerStatus
import com.selrabex.timer.engine.WorkoutPhase
import com.selrabex.timer.ui.components.AdaptiveTimerLayout
import com.selrabex.timer.ui.components.FullscreenLockEffect
import com.selrabex.timer.ui.components.GrowProgressRing
import com.selrabex.timer.ui.components.GrowTopBar
import com.selrabex.timer.ui.components.KeepScreenOnEffect
import com.selrabex.timer.ui.components.PhaseBadgePill
import com.selrabex.timer.ui.components.TimerControlsBar
import com.selrabex.timer.ui.theme.LocalGrowPalette

@Composable
fun IntervalScreen(
    config: TimerConfig.Interval,
    settings: AppSettings,
    activeSnapshot: TimerSnapshot?,
    onBind: (TimerConfig.Interval) -> Unit,
    onStart: (TimerConfig.Interval) -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onReset: () -> Unit,
    onBack: () -> Unit
) {
    val palette = LocalGrowPalette.current
    // Kept with rememberSaveable, so fullscreen survives a configuration change, while the pulse
    // counter and last phase below reset to their start values.
    var isFullscreen by rememberSaveable { mutableStateOf(false) }

    // Only ever incremented, and passed to GrowProgressRing; each new value is the ring's cue to
    // pulse.
    var pulseTrigger by remember { mutableIntStateOf(0) }
    // Starts at IDLE, so opening the screen on a timer that is already running and not idle pulses
    // the ring once.
    var lastPhase by remember { mutableStateOf(WorkoutPhase.IDLE) }

    // Only the id and these five fields are keys, so a change to any other config field, such as
    // the name or segments, does not call onBind again.
    LaunchedEffect(
        config.id,
        config.trainingSec,
        config.restSec,
        config.rounds,
        config.prepSec,
        config.useMultiPhase,
    ) {
        onBind(config)
    }

    // Use the live snapshot only if it belongs to this interval config; otherwise show a fresh preview
    val currentSnapshot = remember(activeSnapshot, config) {
        // Both the mode and the id must match, so a snapshot from another timer mode that happens
        // to share this id is replaced by the preview.
        if (activeSnapshot != null && activeSnapshot.mode == TimerMode.INTERVAL && activeSnapshot.id == config.id) {
            activeSnapshot
        } else {
            // Built again only when activeSnapshot or config changes, because the remember block
            // is keyed on those two values.
            TimerEngine(config).getSnapshot()
        }
    }
    val status = currentSnapshot.status

    // Keyed on status, so this runs only when the status changes and only ever sets fullscreen on.
    // If the user leaves fullscreen while running, it stays off until the status changes again,
    // for example after a pause and resume.
    LaunchedEffect(status) {
        if (currentSnapshot.status == TimerStatus.RUNNING && settings.fullscreenMode && !isFullscreen) {
            isFullscreen = true
        }
    }

    // Pulse the ring whenever the workout moves to a new phase
    LaunchedEffect(currentSnapshot.phase, currentSnapshot.round) {
        // A change of round with the same phase does not pulse, even though the round is a key.
        // Any change while the status is IDLE does not pulse either, so a reset stays quiet.
        if (currentSnapshot.phase != lastPhase && currentSnapshot.status != TimerStatus.IDLE) {
            pulseTrigger += 1
        }
        // Updated even when no pulse fires, so after a reset the next phase is compared against
        // the idle phase.
        lastPhase = currentSnapshot.phase
    }

    KeepScreenOnEffect(enabled = status == TimerStatus.RUNNING && settings.keepScreenAwake)
    FullscreenLockEffect(isFullscreen = isFullscreen, isRunning = status == TimerStatus.RUNNING)

    val phaseColor = palette.phaseColor(currentSnapshot.phase)
    val onPhaseColor = palette.onPhaseColor(currentSnapshot.phase)
    // For example, a paused snapshot whose label is Rest shows "PAUSED • Rest".
    val phaseBadgeText = if (status == TimerStatus.PAUSED) "PAUSED • ${currentSnapshot.phaseLabel}" else currentSnapshot.phaseLabel

    // With 3 segments and 5 rounds this gives "3 Phases × 5 Rds". With useMultiPhase on but no
    // segments it falls back to the work/rest form. A restSec of 0 shows "No Rest".
    val summaryText = remember(config) {
        if (config.useMultiPhase && config.segments.isNotEmpty()) {
            "${config.segments.size} Phases × ${config.rounds} Rds"
        } else {
            val restText = if (config.restSec > 0) TimeFormat.formatDurationCompact(config.restSec) else "No Rest"
            "Work ${TimeFormat.formatDurationCompact(config.trainingSec)} • Rest $restText"
        }
    }

    // Any status other than RUNNING or PAUSED, such as IDLE or FINISHED, starts the config again.
    // Fullscreen is set at once here rather than waiting for the status effect above.
    val onToggleStartPause: () -> Unit = {
        when (currentSnapshot.status) {
            TimerStatus.RUNNING -> onPause()
            TimerStatus.PAUSED -> onResume()
            else -> {
                onStart(config)
                if (settings.fullscreenMode) isFullscreen = true
            }
        }
    }

        // The top bar is dropped in fullscreen, so the layout must supply its own top inset.
        Scaffold(
            topBar = { if (!isFullscreen) GrowTopBar(config.name, onBack) },
            containerColor = palette.bg,
        ) { innerPadding ->
            val topInset = if (isFullscreen) 0.dp else innerPadding.calculateTopPadding()
            val layoutModifier = if (isFullscreen) {
                Modifier.statusBarsPadding()
            } else {
                Modifier.padding(innerPadding)
            }

        // onStop also calls onReset, while onExitFullscreen just leaves fullscreen.
        AdaptiveTimerLayout(
            topPadding = topInset,
            isFullscreen = isFullscreen,
            badge = { compact ->
                PhaseBadgePill(
                    label = phaseBadgeText,
                    accentColor = phaseColor,
                    contentColor = onPhaseColor,
                    compact = compact,
                )
            },
            ring = { diameter ->
                GrowProgressRing(
                    progress = currentSnapshot.progress,
                    accentColor = phaseColor,
                    pulseTrigger = pulseTrigger,
                    maxDiameter = diameter,
                ) { metrics ->
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The line height is 1.08 times the font size chosen for the current mode.
                        // For example, a 100sp font gets a 108sp line.
                        Text(
                            text = TimeFormat.formatMMSS(currentSnapshot.displayMs, TimeRounding.CEIL),
                            color = if (currentSnapshot.phase == WorkoutPhase.FINISHED) palette.finished else palette.textPrimary,
                            style = MaterialTheme.typography.displayLarge,
                            fontSize = if (isFullscreen) metrics.timerFullscreenFontSize else metrics.timerFontSize,
                            lineHeight = (if (isFullscreen) metrics.timerFullscreenFontSize else metrics.timerFontSize) * 1.08f,
                            softWrap = false,
                            maxLines = 1,
                        )
                        Spacer(Modifier.height(metrics.innerSpacing))
                        // A finished workout replaces the round counter with the completion
                        // message.
                        if (status == TimerStatus.FINISHED) {
                            Text(
                                text = "WORKOUT COMPLETE!",
                                color = palette.finished,
                                fontSize = metrics.primaryLabelFontSize,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        } else {
                            Text(
                                text = "ROUND ${currentSnapshot.round} / ${currentSnapshot.totalRounds}",
                                color = palette.textPrimary,
                                fontSize = metrics.primaryLabelFontSize,
                                fontWeight = FontWeight.Bold,
                                softWrap = false,
                                maxLines = 1,
                            )
                        }
                        // Shown only outside fullscreen and when the ring's metrics allow a
                        // secondary label.
                        if (!isFullscreen && metrics.showSecondaryLabel) {
                            Spacer(Modifier.height(metrics.innerSpacing / 2))
                            Text(
                                text = if (status == TimerStatus.FINISHED) {
                                    "${currentSnapshot.totalRounds} / ${currentSnapshot.totalRounds} Rounds Done"
                                } else {
                                    summaryText
                                },
                                color = palette.textSecondary,
                                fontSize = metrics.secondaryLabelFontSize,
                                textAlign = TextAlign.Center,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    }
                }
            },
            controls = { compact ->
                TimerControlsBar(
                    status = status,
                    accentColor = if (status == TimerStatus.PAUSED) phaseColor else palette.training,
                    onAccentText = if (status == TimerStatus.PAUSED) {
                        // While paused, the button takes the phase's colour pair. In every other
                        // status it uses the training accent with onAccentText.
                        palette.onPhaseColor(currentSnapshot.phase)
                    } else {
                        palette.onAccentText
                    },
                    isFullscreen = isFullscreen,
                    fullscreenLabel = "FS",
                    onReset = onReset,
                    onStartPause = onToggleStartPause,
                    onEnterFullscreen = { isFullscreen = true },
                    onStop = {
                        isFullscreen = false
                        onReset()
                    },
                    onExitFullscreen = { isFullscreen = false },
                    compact = compact,
                    modifier = Modifier.padding(bottom = if (compact) 2.dp else 10.dp),
                )
            },
            modifier = layoutModifier,
        )
    }
}
