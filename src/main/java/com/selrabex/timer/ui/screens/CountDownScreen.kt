/*
 * Renders the count-down timer screen: it keeps a user-chosen duration in saved state, builds a
 * count-down config from it, and shows either the live count-down snapshot passed in or a preview
 * from a new engine. Status changes drive the accent colours, the finish pulse, keeping the screen
 * awake and fullscreen mode. Starting, pausing, resuming and resetting are handed to the caller's
 * callbacks. While idle and not in fullscreen, a grid of quick chips changes the duration through
 * one clamping path that also saves it and switches the active config.
 */
package com.selrabex.timer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.graphics.Color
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
import com.selrabex.timer.ui.components.QuickChipButton
import com.selrabex.timer.ui.components.TimerControlsBar
import com.selrabex.timer.ui.theme.LocalGrowPalette

@Composable
fun CountDownScreen(
    settings: AppSettings,
    activeSnapshot: TimerSnapshot?,
    onBind: (TimerConfig.CountDown) -> Unit,
    onSwitchConfig: (TimerConfig.CountDown) -> Unit,
    onSaveDuration: (Int) -> Unit,
    onStart: (TimerConfig.CountDown) -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onReset: () -> Unit,
    onBack: () -> Unit,
) {
    val palette = LocalGrowPalette.current

    // rememberSaveable keeps the chosen duration across configuration changes, so
    // settings.countdownStartSec is read only when the state is first created. The value is
    // clamped to 1..MAX_TIMER_SEC, so a stored 0 starts at 1 second.
    val configuredSec = rememberSaveable { mutableIntStateOf(settings.countdownStartSec.coerceIn(1, MAX_TIMER_SEC)) }
    var isFullscreen by rememberSaveable { mutableStateOf(false) }
    // Plain remember, not saveable, so the counter restarts at 0 when the screen is recreated. The
    // ring is given its value and each increment marks one more finish.
    val pulseTrigger = remember { mutableIntStateOf(0) }

    // The config is rebuilt only when the duration changes, so the snapshot below is not
    // recomputed on every recomposition.
    val config = remember(configuredSec.intValue) {
        TimerConfig.CountDown("countdown", "Abwärts", configuredSec.intValue)
    }

    // Keyed on Unit, so the caller gets the config only once, when the screen enters composition.
    // Later duration changes reach the caller through onSwitchConfig in applyDuration, not here.
    LaunchedEffect(Unit) { onBind(config) }

    // Show the running countdown if there is one, otherwise a fresh preview of the configured duration.
    val snapshot = remember(activeSnapshot, config) {
        // A snapshot from a timer in another mode is ignored and the local preview is shown
        // instead.
        if (activeSnapshot != null && activeSnapshot.mode == TimerMode.COUNTDOWN) {
            activeSnapshot
        } else {
            // The preview comes from a new engine built from the current config and is rebuilt
            // only when activeSnapshot or config change.
            TimerEngine(config).getSnapshot()
        }
    }

    // Keyed on status, so it runs once per status transition. The pulse counter goes up once per
    // move into FINISHED. The fullscreen check also catches a count-down that is already running
    // when the screen opens.
    LaunchedEffect(snapshot.status) {
        if (snapshot.status == TimerStatus.FINISHED) pulseTrigger.intValue += 1
        if (snapshot.status == TimerStatus.RUNNING && settings.fullscreenMode && !isFullscreen) isFullscreen = true
    }

    // The screen is held awake only while running and only if the setting allows it.
    KeepScreenOnEffect(snapshot.status == TimerStatus.RUNNING && settings.keepScreenAwake)
    FullscreenLockEffect(isFullscreen, snapshot.status == TimerStatus.RUNNING)

    // All chips go through here. With 30 s set, "-1m" gives -30, which is clamped to 1. The new
    // config is built from the clamped value directly, because the config value captured by this
    // lambda still holds the old duration.
    val applyDuration: (Int) -> Unit = { nextSec ->
        val clamped = nextSec.coerceIn(1, MAX_TIMER_SEC)
        configuredSec.intValue = clamped
        onSaveDuration(clamped)
        onSwitchConfig(TimerConfig.CountDown("countdown", "Abwärts", clamped))
    }

    // Using when as an expression makes it exhaustive, so a new TimerStatus value fails to compile
    // until it gets a colour here.
    val accent: Color = when (snapshot.status) {
        TimerStatus.FINISHED -> palette.finished
        TimerStatus.RUNNING -> palette.rest
        TimerStatus.PAUSED -> palette.warning
        TimerStatus.IDLE -> palette.idle
    }
    // The running state uses its own badge text colour. Every other state uses the on-accent
    // colour.
    val badgeFg = if (snapshot.status == TimerStatus.RUNNING) palette.badgeText else palette.onAccentText

    // IDLE and FINISHED both fall to the else branch and start again from the configured duration.
    // Fullscreen is set right away, not left to the status effect.
    val toggleStartPause: () -> Unit = {
        when (snapshot.status) {
            TimerStatus.RUNNING -> onPause()
            TimerStatus.PAUSED -> onResume()
            else -> {
                onStart(config)
                if (settings.fullscreenMode) isFullscreen = true
            }
        }
    }

    // The chips show only when idle, so the duration cannot change during a run. After a finish
    // they stay hidden until a reset brings the status back to IDLE.
    val showQuickAdjust = !isFullscreen && snapshot.status == TimerStatus.IDLE

    // The top bar is left out in fullscreen, so the screen's only way back then is the controls
    // bar.
    Scaffold(
        topBar = {
            if (!isFullscreen) GrowTopBar(title = "ABWÄRTS • COUNT DOWN", onBack = onBack)
        },
        containerColor = palette.bg,
    ) { innerPadding ->
        val outerModifier = if (isFullscreen) {
            // With no top bar, only the status-bar inset is applied, so content doesn't sit under
            // the status bar.
            Modifier.statusBarsPadding()
        } else {
            // Outside fullscreen, the Scaffold's inner padding keeps content clear of the top bar.
            Modifier.padding(innerPadding)
        }

        // In the controls, Stop leaves fullscreen before calling onReset. Exit only leaves
        // fullscreen and does not touch the timer.
        AdaptiveTimerLayout(
            topPadding = if (isFullscreen) 0.dp else innerPadding.calculateTopPadding(),
            isFullscreen = isFullscreen,
            hasQuickAdjust = showQuickAdjust,
            badge = { compact ->
                PhaseBadgePill(
                    label = if (snapshot.status == TimerStatus.FINISHED) {
                        "TIME UP!"
                    } else {
                        // Outside the finished state, the badge shows the label from the snapshot.
                        snapshot.phaseLabel
                    },
                    accentColor = accent,
                    contentColor = badgeFg,
                    compact = compact,
                )
            },
            ring = { landscapeMaxDiameter ->
                GrowProgressRing(
                    progress = snapshot.progress,
                    accentColor = accent,
                    pulseTrigger = pulseTrigger.intValue,
                    maxDiameter = landscapeMaxDiameter,
                ) { metrics ->
                    val text = TimeFormat.formatMMSS(snapshot.displayMs, TimeRounding.CEIL)
                    // In the finished state the digits take the finished colour, matching the
                    // accent.
                    val timerColor =
                        if (snapshot.status == TimerStatus.FINISHED) palette.finished else palette.textPrimary
                    Text(
                        text = text,
                        color = timerColor,
                        fontSize = if (isFullscreen) {
                            metrics.timerFullscreenFontSize
                        } else {
                            metrics.timerFontSize
                        },
                        lineHeight = if (isFullscreen) {
                            // The line height is 8% taller than the font. For example, 80 sp
                            // digits get an 86.4 sp line, so the single unwrapped line is not
                            // clipped.
                            metrics.timerFullscreenFontSize * 1.08f
                        } else {
                            metrics.timerFontSize * 1.08f
                        },
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.displayLarge,
                    )
                }
            },
            quickAdjust = if (showQuickAdjust) {
                { compact ->
                    CountDownQuickAdjustGrid(
                        configuredSec = configuredSec.intValue,
                        compact = compact,
                        onApplyDuration = applyDuration,
                    )
                }
            } else {
                // The layout is given no chip slot here, together with hasQuickAdjust set to
                // false.
                null
            },
            controls = { compact ->
                TimerControlsBar(
                    status = snapshot.status,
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
                    compact = compact,
                    modifier = Modifier.padding(bottom = if (compact) 2.dp else 10.dp),
                )
            },
            modifier = outerModifier,
        )
    }
}

/**
 * Every chip passes a target to onApplyDuration, which does the clamping, so no bounds are checked
 * here. Relative chips add to configuredSec as it was at composition: with 120 s, "+10s" asks for
 * 130.
 */
@Composable
private fun CountDownQuickAdjustGrid(
    configuredSec: Int,
    compact: Boolean,
    onApplyDuration: (Int) -> Unit,
) {
    // maxWidth below reflects this 420 dp cap, so even on wide screens the grid never grows past
    // it.
    BoxWithConstraints(modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth()) {
        val gap = if (compact) 6.dp else 8.dp
        // Below 250 dp, four chips in one row would be too narrow, so the pair layout is used.
        val singleColumnThreshold = 250.dp

        // Narrow panes lay the chips out in pairs, wider ones in two rows of four.
        if (maxWidth < singleColumnThreshold) {
            // In the narrow layout, every chip is forced to compact, whatever value of compact is
            // passed in.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(gap),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each weight(1f) splits the row evenly between its two chips, after the gap.
                    QuickChipButton(
                        label = "-1m",
                        onClick = { onApplyDuration(configuredSec - 60) },
                        compact = true,
                        modifier = Modifier.weight(1f),
                    )
                    QuickChipButton(
                        label = "+1m",
                        onClick = { onApplyDuration(configuredSec + 60) },
                        compact = true,
                        modifier = Modifier.weight(1f),
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    QuickChipButton(
                        label = "-5m",
                        onClick = { onApplyDuration(configuredSec - 300) },
                        compact = true,
                        modifier = Modifier.weight(1f),
                    )
                    QuickChipButton(
                        label = "+5m",
                        onClick = { onApplyDuration(configuredSec + 300) },
                        compact = true,
                        modifier = Modifier.weight(1f),
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Second-step chips and presets are emphasized, which sets them apart from the
                    // minute-step chips.
                    QuickChipButton(
                        label = "-10s",
                        onClick = { onApplyDuration(configuredSec - 10) },
                        emphasize = true,
                        compact = true,
                        modifier = Modifier.weight(1f),
                    )
                    QuickChipButton(
                        label = "+10s",
                        onClick = { onApplyDuration(configuredSec + 10) },
                        emphasize = true,
                        compact = true,
                        modifier = Modifier.weight(1f),
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Presets ignore configuredSec and set an absolute duration of 300 s.
                    QuickChipButton(
                        label = "5:00",
                        onClick = { onApplyDuration(300) },
                        emphasize = true,
                        compact = true,
                        modifier = Modifier.weight(1f),
                    )
                    // This preset asks for MAX_TIMER_SEC, which the clamp leaves unchanged.
                    QuickChipButton(
                        label = "99:59",
                        onClick = { onApplyDuration(MAX_TIMER_SEC) },
                        emphasize = true,
                        compact = true,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        } else {
            // In the wide layout, chip size follows the compact value from the caller. The first
            // row holds minute steps ordered from -5m to +5m, and the second holds second steps
            // and presets.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(gap),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    QuickChipButton(
                        label = "-5m",
                        onClick = { onApplyDuration(configuredSec - 300) },
                        compact = compact,
                        modifier = Modifier.weight(1f),
                    )
                    QuickChipButton(
                        label = "-1m",
                        onClick = { onApplyDuration(configuredSec - 60) },
                        compact = compact,
                        modifier = Modifier.weight(1f),
                    )
                    QuickChipButton(
                        label = "+1m",
                        onClick = { onApplyDuration(configuredSec + 60) },
                        compact = compact,
                        modifier = Modifier.weight(1f),
                    )
                    QuickChipButton(
                        label = "+5m",
                        onClick = { onApplyDuration(configuredSec + 300) },
                        compact = compact,
                        modifier = Modifier.weight(1f),
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Here four chips share the row, each taking a quarter of the width after the
                    // three gaps.
                    QuickChipButton(
                        label = "-10s",
                        onClick = { onApplyDuration(configuredSec - 10) },
                        emphasize = true,
                        compact = compact,
                        modifier = Modifier.weight(1f),
                    )
                    QuickChipButton(
                        label = "+10s",
                        onClick = { onApplyDuration(configuredSec + 10) },
                        emphasize = true,
                        compact = compact,
                        modifier = Modifier.weight(1f),
                    )
                    QuickChipButton(
                        label = "5:00",
                        onClick = { onApplyDuration(300) },
                        emphasize = true,
                        compact = compact,
                        modifier = Modifier.weight(1f),
                    )
                    // Same upper-limit preset as in the narrow layout, so both layouts offer the
                    // same eight targets.
                    QuickChipButton(
                        label = "99:59",
                        onClick = { onApplyDuration(MAX_TIMER_SEC) },
                        emphasize = true,
                        compact = compact,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
