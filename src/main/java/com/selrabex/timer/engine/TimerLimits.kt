/*
 * Shared bounds and defaults used by the presets, validators and formatters in this package.
 */
package com.selrabex.timer.engine

// ─── TIMER LIMITS AND DEFAULTS ──────────────────────────────────────────────

internal const val MAX_TIMER_SEC = 5999
internal const val MAX_PREP_SEC = 60
internal const val MAX_ROUNDS = 99
internal const val MAX_STOPWATCH_MS = 5999_990L // 99:59.99
/**
 * Pomodoro defaults in seconds: 1500 for work, and 300 for a break.
 */
internal const val POMODORO_WORK_SEC = 25 * 60
internal const val POMODORO_BREAK_SEC = 5 * 60
internal const val WRC_GROUP_COUNT = 10
