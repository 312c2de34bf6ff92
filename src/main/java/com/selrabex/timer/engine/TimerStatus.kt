package com.selrabex.timer.engine

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant breaks previously stored values.
 */
@Serializable
enum class TimerStatus {
    /** Timer has not been started yet. */
    IDLE,

    /** Timer is currently running. */
    RUNNING,

    /** Timer is paused. */
    PAUSED,

    /** Timer has finished. */
    FINISHED
}
