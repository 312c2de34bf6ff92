/*
 * Chooses whether milliseconds round up or down to whole seconds.
 */
package com.selrabex.timer.engine

enum class TimeRounding { CEIL, FLOOR }
