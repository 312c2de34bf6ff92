package com.selrabex.timer.engine

/**
 * A timer snapshot together with the events produced while deriving it.
 */
data class SyncResult(
    val snapshot: TimerSnapshot,
    val events: List<TimerEvent>,
)
