/*
 * Timer modes a snapshot reports, serializable with kotlinx.serialization.
 */
package com.selrabex.timer.engine

import kotlinx.serialization.Serializable

@Serializable
enum class TimerMode {
    INTERVAL,
    COUNTUP,
    COUNTDOWN,
    STOPWATCH,
    POMODORO,
}
