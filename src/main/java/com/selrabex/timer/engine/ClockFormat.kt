/*
 * A serializable choice between 24-hour and 12-hour display, held in `AppSettings.clockFormat`.
 */
package com.selrabex.timer.engine

import kotlinx.serialization.Serializable

@Serializable
enum class ClockFormat { H24, H12 }
