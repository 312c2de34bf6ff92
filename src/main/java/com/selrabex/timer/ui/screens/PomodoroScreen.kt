/*
 * Shows a Pomodoro timer that alternates work and break phases, drawing its state from the shared
 * timer snapshot when that snapshot is in POMODORO mode and from a fresh engine snapshot
 * otherwise. User actions are forwarded through the callbacks, always with the same remembered
 * config, so the owner of the timer performs every state change. Changes of phase or round flash a
 * banner and pulse the progress ring. Fullscreen is kept here as local state: it is entered
 * automatically on start when the setting allows, and it is left through the exit-fullscreen or
 * stop controls, where stop also clears the banner and triggers a full reset.
 */
package com.selrabex.timer.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.selrabex.timer.engine.AppSettings
import com.selrabex.timer.engine.POMODORO_BREAK_SEC
import com.selrabex.timer.engine.POMODORO_WORK_SEC
import com.selrabex.timer.engine.Presets
import com.selrabex.timer.engine.TimeFormat
import com.selrabex.timer.engine.TimeRounding
import com.selrabex.timer.engine.TimerConfig
import com.selrabex.timer.engine.TimerEngine
import com.selrabex.timer.engine.TimerMode
import com.selrabex.timer.engine.TimerSnapshot
import com.selrabex.timer.engine.TimerStatus
import com.selrabex.timer.engine.WorkoutPhase
import com.selrabex.timer.ui.adaptive.LocalGrowAdaptiveLayout
import com.selrabex.timer.ui.components.AdaptiveTimerLayout
import com.selrabex.timer.ui.components.FullscreenLockEffect
import com.selrabex.timer.ui.components.GrowProgressRing
import com.selrabex.timer.ui.components.GrowTopBar
import com.selrabex.timer.ui.components.KeepScreenOnEffect
import com.selrabex.timer.ui.components.PhaseBadgePill
import com.selrabex.timer.ui.components.TimerControlsBar
import com.selrabex.timer.ui.theme.LocalGrowPalette

import kotlinx.coroutines.delay

/**
 * PomodoroScreen
 * - Responsive layout for phones and tablets
 * - Fullscreen mode keeps only the essential timer content on screen
 */
@Composable
fun PomodoroScreen(
    settings         : AppSettings,
    activeSnapshot   : TimerSnapshot?,
    onBind           : (TimerConfig.Pomodoro) -> Unit,
    onStart          : (TimerConfig.Pomodoro) -> Unit,
    onPause          : () -> Unit,
    onResume         : () -> Unit,
    onResetCurrentSession : (TimerConfig.Pomodoro) -> Unit,
    onFullReset      : () -> Unit,
    onSkip           : (TimerConfig.Pomodoro) -> Unit,
    onBack           : () -> Unit,
) {
    val palette = LocalGrowPalette.current
    val adaptive = LocalGrowAdaptiveLayout.current

    // Built once per composition from the fixed work and break constants; this same instance is
    // passed to onBind, onStart, onSkip and onResetCurrentSession, so every callback sees one
    // consistent config.
    val config = remember { Presets.buildPomodoroConfig(workSec = POMODORO_WORK_SEC, breakSec = POMODORO_BREAK_SEC) }

    // Only this flag uses rememberSaveable, so fullscreen survives activity recreation while the
    // pulse, session key and banner start over.
    var isFullscreen by rememberSaveable { mutableStateOf(false) }
    // Each increment is passed to GrowProgressRing as pulseTrigger; the value itself carries no
    // meaning beyond changing.
    var pulseTrigger by remember { mutableIntStateOf(0) }
    // Null until the session effect first runs, which lets the first displayed phase pass without
    // a banner.
    var lastSessionKey by remember { mutableStateOf<String?>(null) }
    var transitionBanner by remember { mutableStateOf<String?>(null) }

    // Runs once when the screen enters composition, handing the config to the caller before any
    // start.
    LaunchedEffect(Unit) { onBind(config) }

    // A snapshot from another mode is ignored, and an idle preview is built from this config so
    // the ring and time still render; the choice is recomputed only when activeSnapshot or config
    // changes.
    val snapshot = remember(activeSnapshot, config) {
        if (activeSnapshot != null && activeSnapshot.mode == TimerMode.POMODORO) {
            activeSnapshot
        } else {
            TimerEngine(config).getSnapshot()
        }
    }

    val phase = snapshot.phase
    val round = snapshot.round
    // Combining phase and round means a change in either counts as a transition, e.g. moving from
    // a rest in round 1 to work in round 2 changes the key even if two rounds used the same phase.
    val sessionKey = "$phase:$round"

    // A new key cancels the previous coroutine, so a second transition inside 2.5 seconds abandons
    // the pending clear and shows its own banner for a full 2.5 seconds.
    LaunchedEffect(sessionKey) {
        val previousKey = lastSessionKey
        lastSessionKey = sessionKey

        // Skips the first run, when previousKey is null, so opening the screen mid-session shows
        // no banner.
        if (previousKey != null && previousKey != sessionKey) {
            pulseTrigger++
            transitionBanner = if (snapshot.phase == WorkoutPhase.REST) {
                "BREAK STARTED!"
            } else {
                "WORK STARTED!"
            }
            // If this coroutine is cancelled by a newer key, the line below never runs, and the
            // newer coroutine sets and later clears the banner instead.
            delay(2_500)
            transitionBanner = null
        }
    }

    val status = snapshot.status
    // Only a status change reruns this, and it only ever turns fullscreen on; leaving fullscreen
    // happens solely through the exit and stop controls.
    LaunchedEffect(status) {
        if (snapshot.status == TimerStatus.RUNNING &&
            settings.fullscreenMode &&
            !isFullscreen
        ) {
            isFullscreen = true
        }
    }

    // The screen stays awake only while running and only when the setting is on; pausing releases
    // it.
    KeepScreenOnEffect(snapshot.status == TimerStatus.RUNNING && settings.keepScreenAwake)
    FullscreenLockEffect(isFullscreen = isFullscreen, isRunning = snapshot.status == TimerStatus.RUNNING)

    val phaseColor = palette.phaseColor(snapshot.phase)
    val onPhaseColor = palette.onPhaseColor(snapshot.phase)
    // While paused the badge reads "PAUSED • " followed by the phase label; otherwise it shows the
    // phase label alone.
    val badgeText = if (snapshot.status == TimerStatus.PAUSED) "PAUSED • ${snapshot.phaseLabel}" else snapshot.phaseLabel
    val modeLabel = if (snapshot.phase == WorkoutPhase.REST) "SHORT BREAK" else "FOCUS"
    // The upcoming duration comes from config rather than the snapshot, so a rest phase shows the
    // work length and any other phase shows the break length.
    val nextLabel = if (snapshot.phase == WorkoutPhase.REST) {
        "Next: Work ${TimeFormat.formatDurationCompact(config.workSec)}"
    } else {
        "Next: Break ${TimeFormat.formatDurationCompact(config.breakSec)}"
    }

    // RUNNING pauses and PAUSED resumes; every other status starts a new run with config and, when
    // the fullscreen setting is on, enters fullscreen at once instead of waiting for the status
    // effect.
    val toggleStartPause = {
        when (snapshot.status) {
            TimerStatus.RUNNING -> onPause()
            TimerStatus.PAUSED -> onResume()
            else -> {
                onStart(config)
                if (settings.fullscreenMode) {
                    isFullscreen = true
                }
            }
        }
    }

    // In fullscreen the top bar is dropped entirely, so the only way out is the controls bar.
    Scaffold(
        topBar = {
            if (!isFullscreen) {
                GrowTopBar(
                    title = "POMODORO",
                    onBack = onBack,
                    trailingActions = {
                        val fullscreenButtonModifier = if (adaptive.useCompactChrome) Modifier.size(38.dp) else Modifier
                        val fullscreenIconModifier = if (adaptive.useCompactChrome) Modifier.size(20.dp) else Modifier
                        IconButton(
                            onClick  = { isFullscreen = true },
                            modifier = fullscreenButtonModifier,
                        ) {
                            Icon(
                                Icons.Rounded.Fullscreen,
                                "Fullscreen",
                                modifier = fullscreenIconModifier,
                                tint = palette.textSecondary
                            )
                        }
                    }
                )
            }
        },
        containerColor = palette.bg,
    ) { padding ->
        val contentPadding = if (isFullscreen) 0.dp else padding.calculateTopPadding()

        // In fullscreen the layout gets zero top padding plus status-bar padding instead of the
        // Scaffold's padding, since there is no top bar to clear.
        AdaptiveTimerLayout(
            topPadding = contentPadding,
            isFullscreen = isFullscreen,
            badge = { compact ->
                PhaseBadgePill(
                    label = badgeText,
                    accentColor = phaseColor,
                    contentColor = onPhaseColor,
                    compact = compact,
                )
            },
            ring = { maxDiameter ->
                GrowProgressRing(
                    progress = snapshot.progress,
                    accentColor = phaseColor,
                    pulseTrigger = pulseTrigger,
                    maxDiameter = maxDiameter,
                ) { ringMetrics ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The remaining time is formatted from displayMs with the CEIL rounding
                        // mode and is forced onto one line.
                        Text(
                            text = TimeFormat.formatMMSS(snapshot.displayMs, TimeRounding.CEIL),
                            color = palette.textPrimary,
                            fontSize = if (isFullscreen) {
                                ringMetrics.timerFullscreenFontSize
                            } else {
                                ringMetrics.timerFontSize
                            },
                            lineHeight = if (isFullscreen) {
                                // Line height is 1.08 times the chosen font size, e.g. a 100 sp
                                // fullscreen size gives 108 sp.
                                ringMetrics.timerFullscreenFontSize * 1.08f
                            } else {
                                ringMetrics.timerFontSize * 1.08f
                            },
                            softWrap = false,
                            maxLines = 1,
                            style = MaterialTheme.typography.displayLarge,
                        )

                        Spacer(Modifier.height(ringMetrics.innerSpacing))

                        // While a banner is set it replaces the cycle label and takes the phase
                        // color; otherwise the label reads like "CYCLE 2 • FOCUS" or "CYCLE 2 •
                        // SHORT BREAK".
                        Text(
                            text = transitionBanner ?: "CYCLE ${snapshot.round} • $modeLabel",
                            color = if (transitionBanner != null) phaseColor else palette.textPrimary,
                            fontSize = ringMetrics.primaryLabelFontSize,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )

                        // The next-phase hint is hidden in fullscreen and whenever the ring
                        // metrics report no room for a secondary label.
                        if (!isFullscreen && ringMetrics.showSecondaryLabel) {
                            // Half the inner spacing keeps the hint tighter to the label above it
                            // than that label is to the time.
                            Spacer(Modifier.height(ringMetrics.innerSpacing / 2))
                            Text(
                                text = nextLabel,
                                color = palette.textSecondary,
                                fontSize = ringMetrics.secondaryLabelFontSize,
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            },
            controls = { compact ->
                TimerControlsBar(
                    status = status,
                    accentColor = phaseColor,
                    onAccentText = onPhaseColor,
                    isFullscreen = isFullscreen,
                    skipLabel = "SKIP",
                    onReset = {
                        transitionBanner = null
                        onResetCurrentSession(config)
                    },
                    onStartPause = toggleStartPause,
                    onSkip = { onSkip(config) },
                    onStop = {
                        transitionBanner = null
                        isFullscreen = false
                        onFullReset()
                    },
                    onExitFullscreen = { isFullscreen = false },
                    compact = compact,
                    modifier = Modifier.padding(bottom = if (compact) 2.dp else 10.dp),
                )
            },
            modifier = if (isFullscreen) Modifier.statusBarsPadding() else Modifier.padding(padding),
        )
    }
}
