/*
 * Unit tests that pin Presets validation, fallbacks and config builders, plus TimeFormat output.
 * Each assertion pairs a fixed input with its exact expected result, so any change to a clamp
 * bound or default shows up here.
 */
package com.selrabex.timer.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PresetsTest {
    @Test
    fun validateWrcGroup_clampsFieldsRebuildsIdAndCleansSegments() {
        // Every field is out of range here: a blank name, 0 training, negative rest, 200 rounds,
        // prep 100, and eight 7 000 s segments with a blank label at position 1.
        val raw = WrcGroup(
            id = "bogus", index = 99, name = "   ", trainingSec = 0, restSec = -5, rounds = 200, prepSec = 100,
            useMultiPhase = true,
            segments = List(8) { i ->
                IntervalSegment(if (i == 1) " " else "S$i", if (i % 2 == 0) SegmentPhase.TRAINING else SegmentPhase.REST, 7_000)
            },
        )
        val g = Presets.validateWrcGroup(raw, 3)
        assertEquals("wrc_3", g.id)
        assertEquals(3, g.index)
        assertEquals("WRC 3", g.name)
        // Training rises to 1, rest to 0, rounds fall to 99 and prep falls to 60.
        assertEquals(listOf(1, 0, 99, 60), listOf(g.trainingSec, g.restSec, g.rounds, g.prepSec))
        // The eight segments are cut to six. The blank label at position 1 becomes "Rest 2", built
        // from its phase and position, and 7 000 s is clamped to 5 999.
        assertEquals(6, g.segments.size)
        assertEquals("Rest 2", g.segments[1].label)
        assertEquals(5999, g.segments[0].durationSec)
        // A null group gives the default group, and index 15 is treated as 10.
        assertEquals(Presets.createDefaultWrcGroup(10), Presets.validateWrcGroup(null, 15))
        // The name is trimmed first and then cut to 20 characters.
        assertEquals("a".repeat(20), Presets.sanitizeName("  " + "a".repeat(25), "x"))
    }

    @Test
    fun validateSegments_fallbacksForEmptyAndAllZeroRest() {
        // Null segments become one training and one rest segment, using the clamped times 1 and 0.
        assertEquals(
            listOf(IntervalSegment("Training 1", SegmentPhase.TRAINING, 1), IntervalSegment("Rest 1", SegmentPhase.REST, 0)),
            Presets.validateSegments(null, 0, -3),
        )
        // A list holding only a zero rest is replaced by one training segment of 40 s; the rest
        // value 10 is not used.
        assertEquals(
            listOf(IntervalSegment("Training 1", SegmentPhase.TRAINING, 40)),
            Presets.validateSegments(listOf(IntervalSegment("R", SegmentPhase.REST, 0)), 40, 10),
        )
    }

    @Test
    fun buildConfigs_prepFallbackAndClamps() {
        val group = Presets.createDefaultWrcGroup(2)
        // A null group prep takes the global 99, which is then clamped to 60.
        val wrc = Presets.buildWrcIntervalConfig(group, 99)
        assertEquals(listOf("wrc_2", "WRC 2"), listOf(wrc.id, wrc.name))
        assertEquals(60, wrc.prepSec)
        // With multi-phase off, the config carries no segments.
        assertEquals(emptyList<IntervalSegment>(), wrc.segments)
        val own = Presets.buildWrcIntervalConfig(group.copy(prepSec = 7, useMultiPhase = true), 30)
        assertEquals(7, own.prepSec)
        assertEquals(group.segments, own.segments)

        // An unknown preset id falls back to Tabata (20/10/8), and prep -4 is clamped to 0.
        val preset = Presets.buildPresetIntervalConfig("nope", -4)
        assertEquals(listOf("tabata", "Tabata"), listOf(preset.id, preset.name))
        assertEquals(listOf(20, 10, 8, 0), listOf(preset.trainingSec, preset.restSec, preset.rounds, preset.prepSec))
        assertEquals(300, Presets.buildPresetIntervalConfig("badm1", 5).trainingSec)

        val pomodoro = Presets.buildPomodoroConfig(workSec = 0, breakSec = 0)
        assertEquals(listOf("pomodoro", "Pomodoro"), listOf(pomodoro.id, pomodoro.name))
        assertEquals(listOf(1, 1), listOf(pomodoro.workSec, pomodoro.breakSec))

        val settings = Presets.validateSettings(AppSettings(prepDurationSec = 61, countdownStartSec = 0, soundEnabled = false))
        assertEquals(listOf(60, 1), listOf(settings.prepDurationSec, settings.countdownStartSec))
        assertEquals(false, settings.soundEnabled)
        assertNull(Presets.createDefaultWrcGroup(10).prepSec)
        assertEquals(10, Presets.createDefaultWrcGroup(10).segments[1].durationSec)
    }

    @Test
    fun timeFormat() {
        assertEquals("00:01", TimeFormat.formatMMSS(100))
        assertEquals("01:01", TimeFormat.formatMMSS(60_001))
        assertEquals("00:00", TimeFormat.formatMMSS(999, TimeRounding.FLOOR))
        assertEquals("99:59", TimeFormat.formatMMSS(10_000_000))
        assertEquals("00:00", TimeFormat.formatMMSS(-5))
        assertEquals("99:59:99", TimeFormat.formatMMSSCC(9_999_999))
        assertEquals("01:01:23", TimeFormat.formatMMSSCC(61_239))
        assertEquals("00:00:00", TimeFormat.formatMMSSCC(9))
        assertEquals("1:05", TimeFormat.formatDurationCompact(65))
        assertEquals(FormattedClock("12:05", "AM"), TimeFormat.formatClockHHMM(0, 5, ClockFormat.H12))
        assertEquals(FormattedClock("12:00", "PM"), TimeFormat.formatClockHHMM(12, 0, ClockFormat.H12))
        assertEquals(FormattedClock("01:07", "PM"), TimeFormat.formatClockHHMM(13, 7, ClockFormat.H12))
        assertEquals(FormattedClock("23:01", ""), TimeFormat.formatClockHHMM(-1, 61, ClockFormat.H24))
    }
}
