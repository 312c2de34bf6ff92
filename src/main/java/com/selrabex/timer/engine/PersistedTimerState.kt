/*
 * Holds a timer's saved state as one serializable record: config and status, elapsed-time
 * counters, and markers for which steps, countdown seconds and start or completion events were
 * emitted.
 */
package com.selrabex.timer.engine

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization fills any field missing from stored input with its default, so only config
 * and status must be present.
 */
@Serializable
data class PersistedTimerState(
    val version: Int = 1,
    val config: TimerConfig,
    val status: TimerStatus,
    val startedAtMs: Long? = null,
    val accumulatedElapsedMs: Long = 0L,
    val lastEvaluatedElapsedMs: Long = 0L,
    val lastStepIndexEmitted: Int = -1,
    val lastCountdownSecEmitted: Int = -1,
    val startedEmitted: Boolean = false,
    val completedEmitted: Boolean = false,
    val pomodoroBaseStepIndex: Int = 0,
    val updatedAtMs: Long = 0L,
)
