package com.selrabex.timer.engine

import kotlin.math.abs
import kotlin.math.ceil

object TimeFormat {
    /** Zero-pad to 2 digits. */
    fun pad2(n: Int): String {
        // Negatives lose their sign: -5 gives "05".
        val v = abs(n)
        return if (v < 10) "0$v" else "$v"
    }

    /**
     * Format millis as MM:SS. Default rounds UP so 0.1 s remaining shows 00:01.
     * Pass FLOOR to round down instead.
     */
    fun formatMMSS(ms: Long, rounding: TimeRounding = TimeRounding.CEIL): String {
        val safeMs = maxOf(0L, ms)
        val totalSec = when (rounding) {
            // With CEIL, 100 ms gives 1 s ("00:01") and 60001 ms gives 61 s ("01:01"). With FLOOR,
            // 999 ms gives "00:00".
            TimeRounding.CEIL -> ceil(safeMs / 1000.0).toInt()
            TimeRounding.FLOOR -> (safeMs / 1000L).toInt()
        }.coerceIn(0, MAX_TIMER_SEC)
        // totalSec is capped at 5999, so the output never exceeds "99:59".
        val mins = totalSec / 60
        val secs = totalSec % 60
        return "${pad2(mins)}:${pad2(secs)}"
    }

    /**
     * Format millis as MM:SS:CC (centiseconds).
     */
    fun formatMMSSCC(ms: Long): String {
        // The input is clamped before dividing. 5_999_990 ms gives 599999 centiseconds,
        // "99:59:99". Anything under 10 ms gives "00:00:00".
        val totalCentis = (ms.coerceIn(0L, MAX_STOPWATCH_MS) / 10).toInt()
        val centis = totalCentis % 100
        val totalSecs = totalCentis / 100
        val secs = totalSecs % 60
        val mins = totalSecs / 60
        return "${pad2(mins)}:${pad2(secs)}:${pad2(centis)}"
    }

    /** Format a duration in seconds to a compact "M:SS" label. */
    fun formatDurationCompact(seconds: Int): String {
        // Minutes are not padded: 65 gives "1:05".
        val s = seconds.coerceIn(0, MAX_TIMER_SEC)
        val mins = s / 60
        val secs = s % 60
        return "$mins:${pad2(secs)}"
    }

    /** Format a 24h HH:MM time, optionally in 12-hour with AM/PM. */
    fun formatClockHHMM(hours24: Int, minutes: Int, format: ClockFormat): FormattedClock {
        // The double modulo maps negatives into range: -1 gives 23 and 25 gives 1.
        val h24 = ((hours24 % 24) + 24) % 24
        val m = ((minutes % 60) + 60) % 60
        // Any format other than H12 produces 24-hour text with an empty period.
        return when (format) {
            ClockFormat.H12 -> {
                val period = if (h24 >= 12) "PM" else "AM"
                // Both hour 0 and hour 12 display as 12.
                val h12 = if (h24 % 12 == 0) 12 else h24 % 12
                FormattedClock("${pad2(h12)}:${pad2(m)}", period)
            }
            else -> FormattedClock("${pad2(h24)}:${pad2(m)}", "")
        }
    }
}
