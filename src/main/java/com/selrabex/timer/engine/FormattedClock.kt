/*
 * A data class that pairs a rendered time string with a separate period string, compared by value.
 */
package com.selrabex.timer.engine

data class FormattedClock(val time: String, val period: String)
