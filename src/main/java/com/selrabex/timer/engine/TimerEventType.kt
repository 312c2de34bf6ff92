/*
 * Kinds of events the engine emits while a timer runs.
 */
package com.selrabex.timer.engine

enum class TimerEventType {
    WORKOUT_STARTED,
    PREP_COUNTDOWN,
    TRAINING_STARTED,
    REST_STARTED,
    ROUND_COMPLETED,
    FINAL_ROUND,
    WORKOUT_COMPLETED,
}
