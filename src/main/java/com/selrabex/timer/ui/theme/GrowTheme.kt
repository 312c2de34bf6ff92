/*
 * Defines two fixed palettes, a composition local for the active palette, and GrowTheme, which
 * picks a palette by mode and provides it. GrowTheme also maps palette slots onto a Material3
 * colour scheme, so Material components and code that reads LocalGrowPalette directly use the same
 * colours. The palette must be provided above any screen that reads it; without it, the local's
 * dark default applies.
 */
package com.selrabex.timer.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.selrabex.timer.engine.ThemeMode

/** Dark palette: light text on near-black surfaces, bright phase fills carrying dark text. */
val DarkGrowPalette = GrowPalette(
    mode = ThemeMode.DARK,
    bg = Color(0xFF0E1116),
    surface = Color(0xFF181C23),
    surfacePress = Color(0xFF222833),
    surfaceAlt = Color(0xFF252B36),
    border = Color(0xFF2F3643),
    textPrimary = Color(0xFFF2F4F8),
    textSecondary = Color(0xFFA7B0BE),
    textMuted = Color(0xFF6E7786),
    trackBg = Color(0xFF272D38),
    accent = Color(0xFF4ADE80),
    training = Color(0xFF22C55E), trainingPress = Color(0xFF16A34A),
    rest = Color(0xFF38BDF8), restPress = Color(0xFF0EA5E9),
    prep = Color(0xFFFDE047), prepPress = Color(0xFFFACC15),
    finished = Color(0xFFC084FC),
    idle = Color(0xFF94A3B8),
    danger = Color(0xFFF87171), dangerPress = Color(0xFFEF4444),
    warning = Color(0xFFFB923C), warningPress = Color(0xFFF97316),
    onAccentText = Color(0xFF0A130D),
    badgeText = Color(0xFF0B1220),
)

/** Light palette: dark text on pale surfaces, deep phase fills carrying white text. */
val LightGrowPalette = GrowPalette(
    mode = ThemeMode.LIGHT,
    bg = Color(0xFFF5F7FA),
    surface = Color(0xFFFFFFFF),
    surfacePress = Color(0xFFE8ECF1),
    surfaceAlt = Color(0xFFECEFF4),
    border = Color(0xFFD3D9E1),
    textPrimary = Color(0xFF111827),
    textSecondary = Color(0xFF4B5563),
    textMuted = Color(0xFF838D9B),
    trackBg = Color(0xFFE1E6ED),
    accent = Color(0xFF15803D),
    training = Color(0xFF15803D), trainingPress = Color(0xFF166534),
    rest = Color(0xFF0369A1), restPress = Color(0xFF075985),
    prep = Color(0xFFA16207), prepPress = Color(0xFF854D0E),
    finished = Color(0xFF6D28D9),
    idle = Color(0xFF475569),
    danger = Color(0xFFB91C1C), dangerPress = Color(0xFF991B1B),
    warning = Color(0xFFC2410C), warningPress = Color(0xFF9A3412),
    onAccentText = Color(0xFFFFFFFF),
    badgeText = Color(0xFFFFFFFF),
)

/**
 * A static local does not track individual readers: changing the provided palette recomposes the
 * whole subtree under the provider. Composition with no GrowTheme above it gets the dark palette.
 */
val LocalGrowPalette = staticCompositionLocalOf { DarkGrowPalette }

/**
 * Every ThemeMode other than DARK selects the light palette and light scheme.
 */
@Composable
fun GrowTheme(
    themeMode: ThemeMode,
    content: @Composable () -> Unit,
) {
    val palette = if (themeMode == ThemeMode.DARK) DarkGrowPalette else LightGrowPalette
    // Both branches map the same palette slots, and only the base builder differs, so slots not
    // listed here take that builder's own defaults. onError reuses onAccentText.
    val colorScheme = if (themeMode == ThemeMode.DARK) {
        darkColorScheme(
            primary = palette.accent, onPrimary = palette.onAccentText,
            secondary = palette.rest, onSecondary = palette.badgeText,
            tertiary = palette.prep, onTertiary = palette.badgeText,
            background = palette.bg, onBackground = palette.textPrimary,
            surface = palette.surface, onSurface = palette.textPrimary,
            surfaceVariant = palette.surfaceAlt, onSurfaceVariant = palette.textSecondary,
            outline = palette.border,
            error = palette.danger, onError = palette.onAccentText,
        )
    } else {
        lightColorScheme(
            primary = palette.accent, onPrimary = palette.onAccentText,
            secondary = palette.rest, onSecondary = palette.badgeText,
            tertiary = palette.prep, onTertiary = palette.badgeText,
            background = palette.bg, onBackground = palette.textPrimary,
            surface = palette.surface, onSurface = palette.textPrimary,
            surfaceVariant = palette.surfaceAlt, onSurfaceVariant = palette.textSecondary,
            outline = palette.border,
            error = palette.danger, onError = palette.onAccentText,
        )
    }
    // The provider wraps MaterialTheme, so content sees both the palette and the colour scheme.
    CompositionLocalProvider(LocalGrowPalette provides palette) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
