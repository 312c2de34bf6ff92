/*
 * Receives each event the engine emits, during the call that emits it.
 */
package com.selrabex.timer.engine

fun interface TimerEventListener {
    fun onEvent(event: TimerEvent)
}
