/*
 * Runs a fixed-length pomodoro on the cover display. Also holds the watch face, round button and
 * start/pause button that the other cover timer screens reuse. CoverWatchScreen builds its config
 * once and asks the caller to bind it on first composition. It shows the caller's active snapshot
 * only when that is a pomodoro run, otherwise a throwaway engine's initial snapshot. From the
 * snapshot it derives progress, colours, badge, time and caption. It counts phase or cycle changes
 * into a pulse counter handed to the ring. Every control only forwards to a callback, passing the
 * config where that callback takes one.
 */
package com.selrabex.timer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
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
import com.selrabex.timer.ui.components.GrowProgressRing
import com.selrabex.timer.ui.components.KeepScreenOnEffect
import com.selrabex.timer.ui.components.PhaseBadgePill
import com.selrabex.timer.ui.theme.LocalGrowPalette

/**
 * The pomodoro as a round watch face for the cover display: the same config, binding and snapshot
 * rules as PomodoroScreen, without top bar or fullscreen.
 */
@Composable
fun CoverWatchScreen(
    settings: AppSettings,
    activeSnapshot: TimerSnapshot?,
    onBind: (TimerConfig.Pomodoro) -> Unit,
    onStart: (TimerConfig.Pomodoro) -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onResetCurrent: (TimerConfig.Pomodoro) -> Unit,
    onResetFull: () -> Unit,
    onSkipSession: (TimerConfig.Pomodoro) -> Unit,
    onOpenMenu: (() -> Unit)? = null,
) {
    val palette = LocalGrowPalette.current
    // Remembered without keys, so one config instance lives for the whole stay on screen and the
    // snapshot's remember keys do not see a new config on each recomposition.
    val config = remember { Presets.buildPomodoroConfig(workSec = POMODORO_WORK_SEC, breakSec = POMODORO_BREAK_SEC) }

    // Keyed on Unit, so binding happens once per entry into composition and not on every snapshot
    // update.
    LaunchedEffect(Unit) { onBind(config) }

    // Outside an active pomodoro run, a fresh engine's idle snapshot shows a full work session.
    val snapshot = remember(activeSnapshot, config) {
        // Only the mode is compared, so any active pomodoro run is shown here. A run of another
        // mode falls through to the idle snapshot.
        if (activeSnapshot != null && activeSnapshot.mode == TimerMode.POMODORO) {
            activeSnapshot
        } else {
            // Built only when activeSnapshot or config changes, because of the remember keys, not
            // on every recomposition.
            TimerEngine(config).getSnapshot()
        }
    }

    // One pulse per real phase or cycle change; the key the screen opens with gives none.
    val sessionKey = "${snapshot.phase}:${snapshot.round}"
    // Remembered state resets when the screen leaves composition, so coming back mid-run starts
    // from the current key and gives no pulse.
    var lastSessionKey by remember { mutableStateOf(sessionKey) }
    var pulseTrigger by remember { mutableIntStateOf(0) }
    // Any change of phase or round alters the key. For example, round 1 to round 2 in the same
    // phase fires the effect once and bumps the counter by one.
    LaunchedEffect(sessionKey) {
        if (sessionKey != lastSessionKey) pulseTrigger++
        lastSessionKey = sessionKey
    }

    // The screen is held on only while running with the setting enabled; pausing, resetting or
    // finishing releases it.
    KeepScreenOnEffect(snapshot.status == TimerStatus.RUNNING && settings.keepScreenAwake)

    val phaseColor = palette.phaseColor(snapshot.phase)
    val onPhaseColor = palette.onPhaseColor(snapshot.phase)
    // Every phase other than REST is labelled FOCUS.
    val modeLabel = if (snapshot.phase == WorkoutPhase.REST) "SHORT BREAK" else "FOCUS"

    // The time uses ceiling rounding, so a fraction of a second left still counts as a whole
    // second. The badge gains a PAUSED prefix only while paused.
    CoverWatchFace(
        progress = snapshot.progress,
        accent = phaseColor,
        onAccent = onPhaseColor,
        pulseTrigger = pulseTrigger,
        badge = if (snapshot.status == TimerStatus.PAUSED) "PAUSED • ${snapshot.phaseLabel}" else snapshot.phaseLabel,
        time = TimeFormat.formatMMSS(snapshot.displayMs, TimeRounding.CEIL),
        caption = "CYCLE ${snapshot.round} • $modeLabel",
    ) {
        // Left to right the controls are full reset, session reset, start/pause, skip and the
        // optional menu, centred with 10 dp gaps by CoverWatchFace's row.
        CoverRoundButton(Icons.Rounded.Stop, "Full reset", onResetFull)
        // Session reset, start and skip receive the config so the caller can act on this pomodoro.
        // Full reset, pause and resume take no argument.
        CoverRoundButton(Icons.Rounded.Replay, "Reset session", { onResetCurrent(config) })
        CoverStartPauseButton(snapshot.status, phaseColor, onPhaseColor, { onStart(config) }, onPause, onResume)
        CoverRoundButton(Icons.Rounded.SkipNext, "Skip", { onSkipSession(config) })
        // Without a menu callback the row shows four buttons and no menu entry.
        if (onOpenMenu != null) CoverRoundButton(Icons.Rounded.Apps, "Menu", onOpenMenu)
    }
}

/**
 * Ring with badge, time and caption above a row of round controls, filling the cover display.
 */
@Composable
internal fun CoverWatchFace(
    progress: Float,
    accent: Color,
    onAccent: Color,
    pulseTrigger: Int,
    badge: String,
    time: String,
    caption: String,
    wideTime: Boolean = false,
    controls: @Composable RowScope.() -> Unit,
) {
    // Everything sits on the palette background inside system bar insets and a 12 dp margin.
    val palette = LocalGrowPalette.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.bg)
            .systemBarsPadding()
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // weight(1f) gives the ring box all the height the control row leaves. The ring's maximum
        // diameter is then the smaller side of that box, so a wide, short display is limited by
        // height.
        BoxWithConstraints(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // The content lambda receives metrics sized to the ring. Spacing and font sizes are
            // taken from them rather than fixed, so the text scales with the display.
            GrowProgressRing(
                progress = progress,
                accentColor = accent,
                pulseTrigger = pulseTrigger,
                maxDiameter = minOf(maxWidth, maxHeight),
            ) { metrics ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    PhaseBadgePill(label = badge, accentColor = accent, contentColor = onAccent, compact = true)
                    Spacer(Modifier.height(metrics.innerSpacing))
                    // MM:SS:CC is three characters wider, so it takes the stopwatch size.
                    val fontSize = if (wideTime) metrics.stopwatchFontSize else metrics.timerFontSize
                    // softWrap false and maxLines 1 keep the time on a single line. Its size is
                    // set only by the chosen metrics font size.
                    Text(
                        text = time,
                        color = palette.textPrimary,
                        fontSize = fontSize,
                        lineHeight = fontSize * 1.08f,
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.displayLarge,
                    )
                    Spacer(Modifier.height(metrics.innerSpacing))
                    // The caption ends in an ellipsis instead of wrapping, so long names such as a
                    // timer config's name cannot push the layout taller.
                    Text(
                        text = caption,
                        color = palette.textSecondary,
                        fontSize = metrics.primaryLabelFontSize,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // The controls slot runs in this row's scope, and spacedBy with CenterHorizontally keeps
        // any number of buttons centred with 10 dp gaps.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
            content = controls,
        )
    }
}

/** Round icon button; the label is its content description. */
@Composable
internal fun CoverRoundButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    containerColor: Color = LocalGrowPalette.current.surface,
    contentColor: Color = LocalGrowPalette.current.textPrimary,
    size: Dp = 44.dp,
) {
    // The colour defaults are read from the palette at the call site, so callers that pass nothing
    // get surface and primary-text colours.
    FilledIconButton(
        onClick = onClick,
        modifier = Modifier.size(size),
        shape = CircleShape,
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = containerColor,
            contentColor = contentColor,
        ),
    ) {
        // The icon is half the button size: 22 dp in the 44 dp default, 30 dp in the 60 dp
        // start/pause button.
        Icon(icon, contentDescription = label, modifier = Modifier.size(size / 2))
    }
}

/**
 * Start, pause or resume by status, as the main screens' start/pause button: IDLE and FINISHED
 * start anew.
 */
@Composable
internal fun CoverStartPauseButton(
    status: TimerStatus,
    accent: Color,
    onAccent: Color,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
) {
    // All three cases share the accent colours and the larger 60 dp size. Any status other than
    // RUNNING or PAUSED falls to the else branch and calls onStart.
    when (status) {
        TimerStatus.RUNNING -> CoverRoundButton(Icons.Rounded.Pause, "Pause", onPause, accent, onAccent, 60.dp)
        TimerStatus.PAUSED -> CoverRoundButton(Icons.Rounded.PlayArrow, "Resume", onResume, accent, onAccent, 60.dp)
        else -> CoverRoundButton(Icons.Rounded.PlayArrow, "Start", onStart, accent, onAccent, 60.dp)
    }
}
