/*
 * Builds the cover display's menu as one flat list of entries and renders them as tappable rounded
 * rows in a lazy column. Each entry has a title, a subtitle, an accent dot colour and a click
 * action. Pomodoro and clock come first, then one entry per predefined preset in the presets map's
 * iteration order, then the remaining routes. The clock and countdown subtitles are derived from
 * the settings on each recomposition; the others are fixed text. Row spacing and horizontal
 * padding come from the adaptive layout in scope.
 */
package com.selrabex.timer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrabex.timer.engine.AppSettings
import com.selrabex.timer.engine.ClockFormat
import com.selrabex.timer.engine.Presets
import com.selrabex.timer.engine.TimeFormat
import com.selrabex.timer.ui.adaptive.LocalGrowAdaptiveLayout
import com.selrabex.timer.ui.theme.LocalGrowPalette

/**
 * Compact list of every route and preset for the cover display, opened from the watch face.
 */
@Composable
fun CoverWatchMenuScreen(
    settings: AppSettings,
    onOpenPomodoro: () -> Unit,
    onOpenClock: () -> Unit,
    onOpenInterval: (String) -> Unit,
    onOpenWrcList: () -> Unit,
    onOpenCountUp: () -> Unit,
    onOpenCountDown: () -> Unit,
    onOpenStopwatch: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val palette = LocalGrowPalette.current
    val adaptive = LocalGrowAdaptiveLayout.current

    // Rebuilt on every recomposition rather than remembered, so the clock and countdown subtitles
    // always match the settings passed in.
    val entries = listOf(
        WatchMenuEntry("Pomodoro", "25:00 / 5:00", palette.training, onOpenPomodoro),
        WatchMenuEntry("Clock", if (settings.clockFormat == ClockFormat.H12) "12H" else "24H", palette.accent, onOpenClock),
    ) + Presets.ALL_PREDEFINED.values.map { preset ->
        WatchMenuEntry(preset.name, preset.subtitle, palette.prep) { onOpenInterval(preset.id) }
    } + listOf(
        WatchMenuEntry("WRC", "10 programs", palette.rest, onOpenWrcList),
        WatchMenuEntry("Count Up", "MAX 99:59", palette.training, onOpenCountUp),
        WatchMenuEntry("Count Down", TimeFormat.formatDurationCompact(settings.countdownStartSec), palette.rest, onOpenCountDown),
        WatchMenuEntry("Stopwatch", "MM:SS:CC", palette.warning, onOpenStopwatch),
        WatchMenuEntry("Settings", "Theme, sound, prep", palette.idle, onOpenSettings),
    )

    // System bar insets are applied before the content padding, and the content padding sits
    // inside the scroll area. As a result, the first and last rows keep 12 dp of vertical room
    // when scrolled to the ends.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(palette.bg).systemBarsPadding(),
        contentPadding = PaddingValues(horizontal = adaptive.horizontalPadding, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(adaptive.listItemSpacing),
    ) {
        // No key is given, so rows are keyed by position and entries with equal titles cause no
        // clash.
        items(entries) { entry ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(palette.surface)
                    .clickable(onClick = entry.onClick)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fixed 10 dp dot carries the entry's accent colour, the only per-entry colour
                // in the row.
                Box(Modifier.size(10.dp).clip(CircleShape).background(entry.accent))
                Spacer(Modifier.width(12.dp))
                Column {
                    // The title is limited to one line with the default clipping, so a long preset
                    // name is cut at the edge, while the subtitle below ends in an ellipsis.
                    Text(entry.title, color = palette.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    Text(
                        entry.subtitle,
                        color = palette.textSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
