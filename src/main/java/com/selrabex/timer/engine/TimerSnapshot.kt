package com.selrabex.timer.engine

/**
 * Snapshot of timer state.
 * All time values are in milliseconds.
 */
data class TimerSnapshot(
    val mode: TimerMode,

    /** Identifies the timer instance. */
    val id: String,

    /** Display name of the timer. */
    val title: String,

    val status: TimerStatus,
    val phase: WorkoutPhase,

    /** Display label for the current phase. */
    val phaseLabel: String,

    /** Time value to display, in milliseconds. */
    val displayMs: Long,

    /** Total elapsed time, in milliseconds. */
    val elapsedMs: Long,

    /** Total planned duration, in milliseconds. */
    val totalDurationMs: Long,

    /** Duration of the current phase, in milliseconds. */
    val phaseDurationMs: Long,

    /** Elapsed time within the current phase, in milliseconds. */
    val phaseElapsedMs: Long,

    /** Remaining time within the current phase, in milliseconds. */
    val phaseRemainingMs: Long,

    /** Overall progress. */
    val progress: Float,

    /** Current round number. */
    val round: Int,

    /** Total number of rounds. */
    val totalRounds: Int,

    /** Time until the next phase transition, in milliseconds, if any. */
    val nextPhaseCountdownMs: Long?
)
