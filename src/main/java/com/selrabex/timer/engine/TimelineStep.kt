/*
 * One step of an interval timeline, with absolute start and end times and flags for round
 * boundaries.
 */
package com.selrabex.timer.engine

data class TimelineStep(
    val index: Int,
    val phase: WorkoutPhase,
    val label: String,
    val round: Int,
    val totalRounds: Int,
    val startMs: Long,
    val endMs: Long,
    val durationMs: Long,
    val isFinalRoundStart: Boolean,
    val emitsRoundCompletedOnEnd: Boolean,
)
