/*
 * Renders the settings screen as a lazy grid of tappable two-state rows, followed by a full-width
 * prep countdown card. No control changes settings in place. Each one passes onUpdateSettings a
 * function that takes an AppSettings and returns a copy with one field changed, and the screen
 * shows whatever settings value it is next given. Sizes, column count and gutters come from the
 * adaptive layout composition local and colors from the palette local, so both providers must be
 * in scope. SettingsToggleRow draws every binary option, while the prep card uses four
 * QuickChipButton steppers whose results are clamped to 0..MAX_PREP_SEC.
 */
package com.selrabex.timer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import com.selrabex.timer.engine.MAX_PREP_SEC
import com.selrabex.timer.engine.ThemeMode
import com.selrabex.timer.ui.adaptive.FoldPosture
import com.selrabex.timer.ui.adaptive.LocalGrowAdaptiveLayout
import com.selrabex.timer.ui.components.GrowTopBar
import com.selrabex.timer.ui.components.QuickChipButton
import com.selrabex.timer.ui.theme.LocalGrowPalette
import kotlin.ranges.coerceIn

/**
 * The settings parameter is only used for display and for the sound and vibration decisions. Every
 * write goes through onUpdateSettings, whose argument is an updater rather than a finished value.
 */
@Composable
fun SettingsScreen(
    settings: AppSettings,
    onUpdateSettings: ((AppSettings) -> AppSettings) -> Unit,
    onPlayTestBeep: () -> Unit,
    onBack: () -> Unit,
) {
    val palette = LocalGrowPalette.current
    val adaptive = LocalGrowAdaptiveLayout.current
    val useDualPane = adaptive.useTwoColumnList
    // Either signal switches the whole screen to the compact variant, so every padding, radius and
    // font size below branches on this one flag.
    val narrow = adaptive.useCompactChrome || adaptive.isNarrowWidth
    val spacing = adaptive.listItemSpacing
    // Only matters when there are two columns. In Book posture the gutter is the hinge width but
    // never below 18dp, so a 0dp hinge gives 18dp and a 30dp hinge gives 30dp. Every other posture
    // uses 14dp.
    val postureGap = when (val p = adaptive.posture) {
        is FoldPosture.Book -> maxOf(p.hingeWidthDp, 18.dp)
        else -> 14.dp
    }

    // The scaffold insets are applied first, then cutout and navigation bar padding, so list
    // content clears the top bar and the system areas.
    Scaffold(
        topBar = { GrowTopBar("SETTINGS", onBack = onBack) },
        containerColor = palette.bg,
    ) { pad ->
        LazyVerticalGrid(
            columns = if (useDualPane) GridCells.Fixed(2) else GridCells.Fixed(1),
            modifier = Modifier
                .fillMaxSize()
                .background(palette.bg)
                .padding(pad)
                .displayCutoutPadding()
                .navigationBarsPadding(),
            contentPadding = PaddingValues(
                horizontal = adaptive.horizontalPadding,
                vertical = if (narrow) 10.dp else 14.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalArrangement = Arrangement.spacedBy(postureGap),
        ) {
            // The chip counts as active, and shows the accent color, only for the 24-hour format.
            item {
                SettingsToggleRow(
                    title = "Clock Format",
                    subtitle = "Uhr time display",
                    valueLabel = if (settings.clockFormat == ClockFormat.H24) "24H" else "12H",
                    isActive = settings.clockFormat == ClockFormat.H24,
                    compact = narrow,
                    onClick = {
                        onUpdateSettings {
                            // The updater flips the format it receives, not the one captured at
                            // composition, so the toggle is based on the value passed to it.
                            it.copy(
                                clockFormat = if (it.clockFormat == ClockFormat.H24) ClockFormat.H12 else ClockFormat.H24,
                            )
                        }
                    },
                )
            }

            item {
                // Dark mode is treated as the active state, so the chip is accented while the dark
                // theme is selected.
                SettingsToggleRow(
                    title = "Theme",
                    subtitle = "Dark or Light UI",
                    valueLabel = if (settings.theme == ThemeMode.DARK) "DARK" else "LIGHT",
                    isActive = settings.theme == ThemeMode.DARK,
                    compact = narrow,
                    onClick = {
                        onUpdateSettings {
                            it.copy(theme = if (it.theme == ThemeMode.DARK) ThemeMode.LIGHT else ThemeMode.DARK)
                        }
                    },
                )
            }

            item {
                // Turning sound on also plays a test beep, so the user hears the result right
                // away. Turning it off is silent.
                SettingsToggleRow(
                    title = "Sound Signals",
                    subtitle = "Phase beeps & chimes",
                    valueLabel = if (settings.soundEnabled) "ON" else "OFF",
                    isActive = settings.soundEnabled,
                    compact = narrow,
                    onClick = {
                        val enabled = !settings.soundEnabled
                        onUpdateSettings { it.copy(soundEnabled = enabled) }
                        if (enabled) onPlayTestBeep()
                    },
                )
            }

            item {
                // Unlike the sound row, enabling voice cues triggers no test output.
                SettingsToggleRow(
                    title = "Voice Cues",
                    subtitle = "Phase & round speech",
                    valueLabel = if (settings.voiceEnabled) "ON" else "OFF",
                    isActive = settings.voiceEnabled,
                    compact = narrow,
                    onClick = {
                        onUpdateSettings { it.copy(voiceEnabled = !it.voiceEnabled) }
                    },
                )
            }

            item {
                // Follows the same pattern as the sound row: the new value comes from the
                // displayed settings, and onPlayTestBeep is called only when the option is
                // switched on.
                SettingsToggleRow(
                    title = "Vibration",
                    subtitle = "Haptic phase alerts",
                    valueLabel = if (settings.vibrationEnabled) "ON" else "OFF",
                    isActive = settings.vibrationEnabled,
                    compact = narrow,
                    onClick = {
                        val enabled = !settings.vibrationEnabled
                        onUpdateSettings { it.copy(vibrationEnabled = enabled) }
                        if (enabled) onPlayTestBeep()
                    },
                )
            }

            item {
                // Flips the flag read from the updater argument, with no preview action.
                SettingsToggleRow(
                    title = "Keep Awake",
                    subtitle = "Stay lit in workouts",
                    valueLabel = if (settings.keepScreenAwake) "ON" else "OFF",
                    isActive = settings.keepScreenAwake,
                    compact = narrow,
                    onClick = { onUpdateSettings { it.copy(keepScreenAwake = !it.keepScreenAwake) } },
                )
            }

            item {
                // A plain toggle like Keep Awake, with the flag read from the updater argument.
                SettingsToggleRow(
                    title = "Fullscreen Mode",
                    subtitle = "Auto-focus on start",
                    valueLabel = if (settings.fullscreenMode) "ON" else "OFF",
                    isActive = settings.fullscreenMode,
                    compact = narrow,
                    onClick = { onUpdateSettings { it.copy(fullscreenMode = !it.fullscreenMode) } },
                )
            }

            // Prep countdown — full row in grid
            item(span = { GridItemSpan(maxLineSpan) }) {
                // Uses the same radii and border as SettingsToggleRow so the full-width card
                // matches the toggle rows. Unlike them, the card itself is not clickable; only its
                // chips are.
                val shape = RoundedCornerShape(if (narrow) 16.dp else 20.dp)
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, palette.border.copy(alpha = 0.6f), shape),
                    shape = shape,
                    color = palette.surface,
                ) {
                    Column(
                        modifier = Modifier.padding(if (narrow) 12.dp else 16.dp),
                        verticalArrangement = Arrangement.spacedBy(if (narrow) 8.dp else 12.dp),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "Prep Countdown",
                                color = palette.textPrimary,
                                fontSize = if (narrow) 15.sp else 17.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            // Zero shows as OFF, and any other value shows as seconds, so 10
                            // displays as "10s".
                            Text(
                                if (settings.prepDurationSec == 0) "OFF" else "${settings.prepDurationSec}s",
                                color = palette.prep,
                                fontSize = if (narrow) 16.sp else 18.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        // Each chip gets weight(1f), so the four steppers share the row width
                        // equally whatever their label lengths.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(if (narrow) 6.dp else 8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Every stepper clamps its result to 0..MAX_PREP_SEC. From 3, "-5s"
                            // computes -2 and stores 0. At the maximum, "+1s" and "+5s" leave the
                            // value unchanged.
                            QuickChipButton("-5s", { onUpdateSettings { it.copy(prepDurationSec = (it.prepDurationSec - 5).coerceIn(0, MAX_PREP_SEC)) } }, true, compact = narrow, modifier = Modifier.weight(1f))
                            QuickChipButton("-1s", { onUpdateSettings { it.copy(prepDurationSec = (it.prepDurationSec - 1).coerceIn(0, MAX_PREP_SEC)) } }, true, compact = narrow, modifier = Modifier.weight(1f))
                            QuickChipButton("+1s", { onUpdateSettings { it.copy(prepDurationSec = (it.prepDurationSec + 1).coerceIn(0, MAX_PREP_SEC)) } }, true, compact = narrow, modifier = Modifier.weight(1f))
                            QuickChipButton("+5s", { onUpdateSettings { it.copy(prepDurationSec = (it.prepDurationSec + 5).coerceIn(0, MAX_PREP_SEC)) } }, true, compact = narrow, modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
            // A full-span spacer adds extra room after the last card, beyond the grid's content
            // padding.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Spacer(Modifier.height(if (narrow) 10.dp else 16.dp))
            }
        }
    }
}

/**
 * Draws one bordered card for a binary setting: title and subtitle on the left, a pill with the
 * current value on the right. Tapping anywhere on the card runs onClick. The row holds no state of
 * its own; isActive and valueLabel must come from the caller's settings.
 */
@Composable
private fun SettingsToggleRow(
    title: String,
    subtitle: String,
    valueLabel: String,
    isActive: Boolean,
    compact: Boolean,
    onClick: () -> Unit,
) {
    val palette = LocalGrowPalette.current
    val shape = RoundedCornerShape(if (compact) 16.dp else 20.dp)
    // clip comes before clickable so the touch ripple stays inside the rounded shape instead of
    // filling the rectangular bounds.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, palette.border.copy(alpha = 0.6f), shape)
            .clip(shape)
            .clickable(onClick = onClick),
        shape = shape,
        color = palette.surface,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = if (compact) 12.dp else 16.dp, vertical = if (compact) 10.dp else 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted text column takes only the width left after the spacer and the pill, so
            // long titles and subtitles are cut off with an ellipsis rather than pushing the pill
            // off screen.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    title,
                    color = palette.textPrimary,
                    fontSize = if (compact) 15.sp else 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A small gap separates title from subtitle, 1dp in compact mode and 2dp
                // otherwise.
                Spacer(Modifier.height(if (compact) 1.dp else 2.dp))
                Text(
                    subtitle,
                    color = palette.textSecondary,
                    fontSize = if (compact) 12.sp else 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(8.dp))
            // The pill uses the training accent when active and the alternate surface color when
            // inactive, so the state can be seen without reading the label.
            Surface(
                shape = CircleShape,
                color = if (isActive) palette.training else palette.surfaceAlt,
            ) {
                // The text color follows the pill: onAccentText on the accent and secondary text
                // on the plain surface, which keeps the label readable against both backgrounds.
                Text(
                    valueLabel,
                    modifier = Modifier.padding(horizontal = if (compact) 12.dp else 16.dp, vertical = if (compact) 6.dp else 8.dp),
                    color = if (isActive) palette.onAccentText else palette.textSecondary,
                    fontSize = if (compact) 12.sp else 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}
