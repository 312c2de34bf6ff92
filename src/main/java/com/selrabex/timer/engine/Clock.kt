/*
 * A single-method functional interface that returns the current time as a `Long`, so a lambda can
 * supply any time source.
 */
package com.selrabex.timer.engine

fun interface Clock {
    fun now(): Long
}
