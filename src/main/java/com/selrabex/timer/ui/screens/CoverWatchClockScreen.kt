/*
 * Shows the wall-clock time on the cover display. A looping effect writes the current epoch millis
 * into a state value about once a second. Each recomposition splits that value into hour, minute
 * and second through a Calendar, formats hour and minute by the settings' clock format, and maps
 * the seconds to ring progress. The toggle button only calls onToggleFormat, so the new format
 * appears once the caller passes back changed settings.
 */
package com.selrabex.timer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selrabex.timer.engine.AppSettings
import com.selrabex.timer.engine.ClockFormat
import com.selrabex.timer.engine.TimeFormat
import com.selrabex.timer.ui.components.GrowProgressRing
import com.selrabex.timer.ui.theme.LocalGrowPalette
import kotlinx.coroutines.delay
import java.util.Calendar

/**
 * The current time as a watch face for the cover display: the ring fills with the seconds of the
 * minute, and a tap on the format toggles 24H and 12H.
 */
@Composable
fun CoverWatchClockScreen(
    settings: AppSettings,
    onToggleFormat: () -> Unit,
) {
    val palette = LocalGrowPalette.current
    // Seeded with the current time so the first frame shows the real time before the first
    // one-second tick.
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, so one loop starts per entry into composition and is cancelled when the
    // screen leaves, which is what ends the while(true).
    LaunchedEffect(Unit) {
        while (true) {
            // Ticks come a second after the previous write rather than on whole-second boundaries,
            // so the shown second can lag the real one by up to about a second.
            delay(1_000)
            nowMs = System.currentTimeMillis()
        }
    }
    // Calendar.getInstance uses the default time zone, so HOUR_OF_DAY is local 0–23 whatever
    // format is chosen for display.
    val now = Calendar.getInstance().apply { timeInMillis = nowMs }
    val clock = TimeFormat.formatClockHHMM(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), settings.clockFormat)

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(palette.bg).systemBarsPadding().padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Progress is SECOND / 60: 45 seconds gives 0.75, and 59 gives about 0.983 before dropping
        // to 0 at the next minute, so the ring never reads full. pulseTrigger stays 0, so the
        // value handed to the ring never changes.
        GrowProgressRing(
            progress = now.get(Calendar.SECOND) / 60f,
            accentColor = palette.accent,
            pulseTrigger = 0,
            maxDiameter = minOf(maxWidth, maxHeight),
        ) { metrics ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = clock.time,
                    color = palette.textPrimary,
                    fontSize = metrics.clockFontSize,
                    lineHeight = metrics.clockFontSize * 1.08f,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.displayLarge,
                )
                // The period is empty in 24-hour format.
                if (clock.period.isNotEmpty()) {
                    Text(clock.period, color = palette.textSecondary, fontSize = metrics.primaryLabelFontSize)
                }
                // The label names the format now in use, not the one a tap switches to.
                TextButton(onClick = onToggleFormat) {
                    Text(
                        if (settings.clockFormat == ClockFormat.H12) "12H" else "24H",
                        color = palette.accent,
                        fontSize = metrics.primaryLabelFontSize,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
