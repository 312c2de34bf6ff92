package com.selrabex.timer.engine

import kotlinx.serialization.Serializable

/**
 * Encoded by constant name; renaming an entry invalidates data already serialized.
 */
@Serializable
enum class WorkoutPhase {
    /** No active workout phase. */
    IDLE,

    /** Preparation before training. */
    PREP,

    /** Active training period. */
    TRAINING,

    /** Rest period. */
    REST,

    /** Workout has finished. */
    FINISHED
}
