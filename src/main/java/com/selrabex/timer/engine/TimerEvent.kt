/*
 * One emitted event; its optional fields are filled only where its type needs them.
 */
package com.selrabex.timer.engine

data class TimerEvent(
    val type: TimerEventType,
    val timestampMs: Long,
    val round: Int? = null,
    val totalRounds: Int? = null,
    val phaseLabel: String? = null,
    val countdownSec: Int? = null,
)
