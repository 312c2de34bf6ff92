package com.selrabex.timer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrabex.timer.engine.AppSettings
import com.selrabex.timer.engine.ClockFormat
import com.selrabex.timer.engine.TimeFormat
import com.selrabex.timer.ui.adaptive.LocalGrowAdaptiveLayout
import com.selrabex.timer.ui.components.GrowTopBar
import com.selrabex.timer.ui.theme.LocalGrowPalette
import kotlinx.coroutines.delay
import java.util.Calendar

@Composable
fun ClockScreen(
    settings: AppSettings,
    onToggleFormat: () -> Unit,
    onOpenSettings: () -> Unit,
    onBack: () -> Unit,
) {
    val palette = LocalGrowPalette.current
    val adaptive = LocalGrowAdaptiveLayout.current
    val compact = adaptive.useCompactChrome || adaptive.isNarrowWidth

    // Re-read every second, just after the second turns, so the minute changes on time.
    var now by remember { mutableStateOf(Calendar.getInstance()) }
    LaunchedEffect(Unit) {
        while (true) {
            now = Calendar.getInstance()
            delay(1000L - now.get(Calendar.MILLISECOND))
        }
    }
    val clock = TimeFormat.formatClockHHMM(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), settings.clockFormat)

    Scaffold(
        topBar = {
            GrowTopBar(
                title = "UHR • CLOCK",
                onBack = onBack,
                trailingActions = {
                    IconButton(onClick = onOpenSettings) {
                        Icon(Icons.Rounded.Settings, "Settings", tint = palette.textSecondary)
                    }
                },
            )
        },
        containerColor = palette.bg,
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(palette.bg)
                .padding(pad)
                .displayCutoutPadding()
                .navigationBarsPadding()
                .padding(horizontal = adaptive.horizontalPadding, vertical = adaptive.timerVerticalPadding),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                clock.time,
                color = palette.textPrimary,
                fontSize = if (compact) 72.sp else 96.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
                softWrap = false,
            )
            // The period is empty in 24H, so nothing is shown there.
            if (clock.period.isNotEmpty()) {
                Text(
                    clock.period,
                    color = palette.accent,
                    fontSize = if (compact) 22.sp else 28.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(if (compact) 16.dp else 24.dp))
            // Tapping the format flips it through onToggleFormat, which stores it in settings.
            Surface(
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable(onClick = onToggleFormat),
                shape = CircleShape,
                color = palette.surfaceAlt,
            ) {
                Text(
                    if (settings.clockFormat == ClockFormat.H24) "24H" else "12H",
                    modifier = Modifier.padding(horizontal = if (compact) 16.dp else 20.dp, vertical = if (compact) 8.dp else 10.dp),
                    color = palette.textPrimary,
                    fontSize = if (compact) 14.sp else 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
