/*
 * Builds the phone home screen as a lazy grid with a title, a card for the active run when one is
 * running or paused, and one card per route. The adaptive layout in scope sets compact sizing, one
 * or two columns, padding and spacing. A book fold posture widens the column gap to at least the
 * hinge width. Menu cards are rebuilt from the settings on each recomposition, so the clock and
 * countdown subtitles follow the settings. Taps only call the matching callback; the active card
 * passes its own snapshot to onOpenActiveSession.
 */
package com.selrabex.timer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrabex.timer.engine.AppSettings
import com.selrabex.timer.engine.ClockFormat
import com.selrabex.timer.engine.Presets
import com.selrabex.timer.engine.TimeFormat
import com.selrabex.timer.engine.TimeRounding
import com.selrabex.timer.engine.TimerMode
import com.selrabex.timer.engine.TimerSnapshot
import com.selrabex.timer.engine.TimerStatus
import com.selrabex.timer.ui.adaptive.FoldPosture
import com.selrabex.timer.ui.adaptive.LocalGrowAdaptiveLayout
import com.selrabex.timer.ui.theme.LocalGrowPalette

/**
 * Header, active card and bottom spacer span every column, so in two-column mode only the menu
 * cards pair up side by side.
 */
@Composable
fun HomeScreen(
    settings: AppSettings,
    activeSnapshot: TimerSnapshot?,
    onOpenClock: () -> Unit,
    onOpenInterval: (String) -> Unit,
    onOpenWrcList: () -> Unit,
    onOpenPomodoro: () -> Unit,
    onOpenCountUp: () -> Unit,
    onOpenCountDown: () -> Unit,
    onOpenStopwatch: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenActiveSession: (TimerSnapshot) -> Unit,
) {
    val palette = LocalGrowPalette.current
    val adaptive = LocalGrowAdaptiveLayout.current
    // Either a compact-chrome or a narrow-width layout counts as compact. This one flag switches
    // font sizes, paddings and corner radii in every card below.
    val compact = adaptive.useCompactChrome || adaptive.isNarrowWidth
    val columns = if (adaptive.useTwoColumnList) 2 else 1
    // Same column gap as the other lists: at least the hinge width in book posture.
    val posture = adaptive.posture
    // posture is copied into a local so the is-check smart-casts it to Book. For example, a 24 dp
    // hinge gives a 24 dp gap, a 10 dp hinge gives 18 dp, and any other posture gives 14 dp.
    val hingeGap = if (posture is FoldPosture.Book) maxOf(posture.hingeWidthDp, 18.dp) else 14.dp

    // One entry per route, with one per predefined preset between the clock and the WRC list.
    val menu = buildList {
        // The subtitle names the clock format now in use.
        add(HomeMenuItem("UHR • CLOCK", if (settings.clockFormat == ClockFormat.H24) "Current time • 24H" else "Current time • 12H", palette.accent, onOpenClock))
        // Presets appear in the map's iteration order, all with the training accent.
        Presets.ALL_PREDEFINED.values.forEach { preset ->
            add(HomeMenuItem(preset.name, preset.subtitle, palette.training) { onOpenInterval(preset.id) })
        }
        add(HomeMenuItem("WRC PROGRAMS", "10 custom interval groups", palette.rest, onOpenWrcList))
        add(HomeMenuItem("POMODORO", "25:00 work / 5:00 break", palette.warning, onOpenPomodoro))
        add(HomeMenuItem("AUFWÄRTS • COUNT UP", "Up to 99:59", palette.prep, onOpenCountUp))
        // The subtitle follows the configured countdown start, shown in compact duration form.
        add(HomeMenuItem("ABWÄRTS • COUNT DOWN", "From ${TimeFormat.formatDurationCompact(settings.countdownStartSec)}", palette.prep, onOpenCountDown))
        add(HomeMenuItem("STOPPUHR • STOPWATCH", "MM:SS:CC up to 99:59.99", palette.accent, onOpenStopwatch))
        add(HomeMenuItem("SETTINGS", "Clock, theme, sound & prep", palette.textSecondary, onOpenSettings))
    }
    // Only a running or paused session gets the card; idle and finished ones have nothing to reopen.
    val session = activeSnapshot?.takeIf { it.status == TimerStatus.RUNNING || it.status == TimerStatus.PAUSED }

    // Insets are applied as separate status bar, display cutout and navigation bar paddings before
    // the content padding, so cards scroll clear of all three.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier
            .fillMaxSize()
            .background(palette.bg)
            .statusBarsPadding()
            .displayCutoutPadding()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(
            horizontal = adaptive.horizontalPadding,
            vertical = if (compact) 10.dp else 16.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(adaptive.listItemSpacing),
        horizontalArrangement = Arrangement.spacedBy(hingeGap),
    ) {
        // The title row spans the full line in both column modes.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(
                "GROW",
                color = palette.textPrimary,
                fontSize = if (compact) 26.sp else 32.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 2.sp,
                modifier = Modifier.padding(vertical = if (compact) 4.dp else 8.dp),
            )
        }
        if (session != null) {
            // Shown just below the title, spanning the full width, and only when a session passed
            // the running-or-paused filter.
            item(span = { GridItemSpan(maxLineSpan) }) {
                ActiveSessionCard(session, compact) { onOpenActiveSession(session) }
            }
        }
        // Titles are the stable keys, so every menu title, preset names included, must be
        // distinct. A duplicate key makes the lazy grid throw.
        items(menu, key = { it.title }) { item ->
            HomeMenuCard(item, compact)
        }
        // A trailing full-width spacer leaves extra room below the last card on top of the content
        // padding.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Spacer(Modifier.height(if (compact) 10.dp else 16.dp))
        }
    }
}

/**
 * A card for the active run: title and phase on the left, the current time on the right, and a
 * border in the phase colour.
 */
@Composable
private fun ActiveSessionCard(snapshot: TimerSnapshot, compact: Boolean, onClick: () -> Unit) {
    val palette = LocalGrowPalette.current
    val phaseColor = palette.phaseColor(snapshot.phase)
    val shape = RoundedCornerShape(if (compact) 16.dp else 20.dp)
    // Each mode's time as its own screen shows it.
    val time = when (snapshot.mode) {
        // Stopwatch shows hundredths, count up rounds down and every other mode rounds up,
        // matching the watch screens' formats.
        TimerMode.STOPWATCH -> TimeFormat.formatMMSSCC(snapshot.displayMs)
        TimerMode.COUNTUP -> TimeFormat.formatMMSS(snapshot.displayMs, TimeRounding.FLOOR)
        else -> TimeFormat.formatMMSS(snapshot.displayMs, TimeRounding.CEIL)
    }
    // The PAUSED prefix is the only visible difference between a paused and a running session.
    val phaseText = if (snapshot.status == TimerStatus.PAUSED) "PAUSED • ${snapshot.phaseLabel}" else snapshot.phaseLabel
    // The border is drawn with the same shape, and the clip comes before clickable so the ripple
    // stays inside the rounded corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(2.dp, phaseColor, shape)
            .clip(shape)
            .clickable(onClick = onClick),
        shape = shape,
        color = palette.surface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = if (compact) 12.dp else 16.dp, vertical = if (compact) 10.dp else 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the title and phase take the width left after the time, so they
            // ellipsize while the time keeps its full width.
            Column(Modifier.weight(1f)) {
                Text(
                    snapshot.title,
                    color = palette.textPrimary,
                    fontSize = if (compact) 15.sp else 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    phaseText,
                    color = phaseColor,
                    fontSize = if (compact) 12.sp else 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(8.dp))
            // A monospace font keeps the time's width steady as digits change every tick.
            Text(
                time,
                color = palette.textPrimary,
                fontSize = if (compact) 22.sp else 26.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
            )
        }
    }
}

/**
 * A menu card draws a thin border from the palette at 60% alpha, leaving colour to the small
 * accent dot.
 */
@Composable
private fun HomeMenuCard(item: HomeMenuItem, compact: Boolean) {
    val palette = LocalGrowPalette.current
    val shape = RoundedCornerShape(if (compact) 16.dp else 20.dp)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, palette.border.copy(alpha = 0.6f), shape)
            .clip(shape)
            .clickable(onClick = item.onClick),
        shape = shape,
        color = palette.surface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = if (compact) 12.dp else 16.dp, vertical = if (compact) 10.dp else 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot is 10 dp when compact and 12 dp otherwise, filled with the entry's accent
            // colour.
            Box(
                Modifier
                    .size(if (compact) 10.dp else 12.dp)
                    .clip(CircleShape)
                    .background(item.accentColor),
            )
            Spacer(Modifier.width(if (compact) 10.dp else 14.dp))
            // The text column takes the rest of the row, and both lines ellipsize on a narrow
            // column.
            Column(Modifier.weight(1f)) {
                Text(
                    item.title,
                    color = palette.textPrimary,
                    fontSize = if (compact) 15.sp else 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    item.subtitle,
                    color = palette.textSecondary,
                    fontSize = if (compact) 12.sp else 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
