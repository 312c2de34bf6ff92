/*
 * Immutable, serializable set of timer preferences; every field has a default, so `AppSettings()`
 * yields a complete configuration.
 */
package com.selrabex.timer.engine

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, fields missing from decoded input take these defaults;
 * `countdownStartSec` starts at `MAX_TIMER_SEC`.
 */
@Serializable
data class AppSettings(
    val clockFormat: ClockFormat = ClockFormat.H24,
    val theme: ThemeMode = ThemeMode.DARK,
    val soundEnabled: Boolean = true,
    val voiceEnabled: Boolean = true,
    val prepDurationSec: Int = 5,
    val keepScreenAwake: Boolean = true,
    val vibrationEnabled: Boolean = true,
    val fullscreenMode: Boolean = false,
    val countdownStartSec: Int = MAX_TIMER_SEC,
)
