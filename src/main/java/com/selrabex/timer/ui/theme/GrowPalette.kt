package com.selrabex.timer.ui.theme

import androidx.compose.ui.graphics.Color
import com.selrabex.timer.engine.ThemeMode
import com.selrabex.timer.engine.WorkoutPhase

/** Holds every color used by the UI for one theme mode. */
data class GrowPalette(
    val mode: ThemeMode,

    // Surfaces
    val bg: Color,
    val surface: Color,
    val surfacePress: Color,
    val surfaceAlt: Color,
    val border: Color,

    // Text
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,

    // Progress track background
    val trackBg: Color,

    // Brand / accent
    val accent: Color,

    // Phase colors
    val training: Color, val trainingPress: Color,
    val rest: Color, val restPress: Color,
    val prep: Color, val prepPress: Color,
    val finished: Color,
    val idle: Color,

    // Status / semantic
    val danger: Color, val dangerPress: Color,
    val warning: Color, val warningPress: Color,

    // Foregrounds drawn on colored fills
    val onAccentText: Color,
    val badgeText: Color,

    ) {
    /**
     * Each phase maps to its own fill color. The when has no else branch, so adding a WorkoutPhase
     * fails to compile until all three mappings here handle it.
     */
    fun phaseColor(phase: WorkoutPhase): Color = when (phase) {
        WorkoutPhase.TRAINING -> training
        WorkoutPhase.REST -> rest
        WorkoutPhase.PREP -> prep
        WorkoutPhase.FINISHED -> finished
        WorkoutPhase.IDLE -> idle
    }

    fun phasePressColor(phase: WorkoutPhase): Color = when (phase) {
        WorkoutPhase.TRAINING -> trainingPress
        WorkoutPhase.REST -> restPress
        WorkoutPhase.PREP -> prepPress
        // Finished has no separate pressed shade, so pressing leaves its color unchanged.
        WorkoutPhase.FINISHED -> finished
        // Idle has no pressed shade of its own, so it shares prep's pressed color.
        WorkoutPhase.IDLE -> prepPress
    }

    /** Text/icon color to place on top of the given phase's solid color. */
    fun onPhaseColor(phase: WorkoutPhase): Color = when (phase) {
        // These two phases take the accent foreground; the other three use badgeText.
        WorkoutPhase.TRAINING, WorkoutPhase.FINISHED -> onAccentText
        WorkoutPhase.REST, WorkoutPhase.PREP, WorkoutPhase.IDLE -> badgeText
    }

}
