/*
 * Tests buildIntervalTimeline and TimerEngine against a fake clock. Most engine calls take an
 * explicit time in milliseconds. Calls with no time argument, as used on restored engines, read
 * the test's now through the Clock. The tests check timeline layout, the events that start, sync
 * and skip return and also send to the listener, the snapshots, and a serialize, JSON and restore
 * round trip.
 */
package com.selrabex.timer.engine

import com.selrabex.timer.engine.TimerEventType.FINAL_ROUND
import com.selrabex.timer.engine.TimerEventType.PREP_COUNTDOWN
import com.selrabex.timer.engine.TimerEventType.REST_STARTED
import com.selrabex.timer.engine.TimerEventType.ROUND_COMPLETED
import com.selrabex.timer.engine.TimerEventType.TRAINING_STARTED
import com.selrabex.timer.engine.TimerEventType.WORKOUT_COMPLETED
import com.selrabex.timer.engine.TimerEventType.WORKOUT_STARTED
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TimerEngineTest {
    private var now = 0L
    /**
     * The lambda reads now each time it is called, so setting now before a call without a time
     * sets the engine's current time.
     */
    private val clock = Clock { now }

    /**
     * Training 10 s, rest 5 s, 3 rounds. Multi-phase is on only when segments are given.
     */
    private fun interval(prep: Int = 5, segments: List<IntervalSegment> = emptyList()) = TimerConfig.Interval(
        id = "t", name = "T", trainingSec = 10, restSec = 5, rounds = 3, prepSec = prep,
        useMultiPhase = segments.isNotEmpty(), segments = segments,
    )

    /** Event type with round (or countdown second) for compact comparisons. */
    private fun List<TimerEvent>.brief() = map { "${it.type}:${it.countdownSec ?: it.round}" }

    private fun SyncResult.brief() = events.brief()

    @Test
    fun intervalTimeline_prepRoundsAndNoRestAfterFinalRound() {
        val steps = buildIntervalTimeline(interval())
        assertEquals(
            listOf(WorkoutPhase.PREP, WorkoutPhase.TRAINING, WorkoutPhase.REST, WorkoutPhase.TRAINING,
                WorkoutPhase.REST, WorkoutPhase.TRAINING),
            steps.map { it.phase },
        )
        // Prep 0–5 s, then training and rest alternate. The final round has no rest, so the end is
        // 35 000 + 10 000 = 45 000 ms.
        assertEquals(listOf(0L, 5_000L, 15_000L, 20_000L, 30_000L, 35_000L), steps.map { it.startMs })
        assertEquals(45_000L, steps.last().endMs)
        // Each round completes at the end of its rest, or at the end of its training in the final
        // round.
        assertEquals(listOf(false, false, true, false, true, true), steps.map { it.emitsRoundCompletedOnEnd })
        assertEquals(listOf(5), steps.indices.filter { steps[it].isFinalRoundStart })
        // No prep gives no PREP step.
        assertEquals(WorkoutPhase.TRAINING, buildIntervalTimeline(interval(prep = 0)).first().phase)
    }

    @Test
    fun intervalTimeline_multiPhaseDropsEmptySegmentsAndFinalTrailingRest() {
        // Jog lasts 0 s. With 2 rounds, each round is Sprint, Walk, Cool; the final round then
        // loses its trailing rest.
        val cfg = interval(prep = 0, segments = listOf(
            IntervalSegment("Sprint", SegmentPhase.TRAINING, 30),
            IntervalSegment("Walk", SegmentPhase.REST, 15),
            IntervalSegment("Jog", SegmentPhase.TRAINING, 0),
            IntervalSegment("Cool", SegmentPhase.REST, 10),
        )).copy(rounds = 2)
        val steps = buildIntervalTimeline(cfg)
        // Labels are upper-cased. Jog is dropped, and only Cool is trimmed from round 2, so Walk
        // stays.
        assertEquals(listOf("SPRINT", "WALK", "COOL", "SPRINT", "WALK"), steps.map { it.label })
        assertEquals(listOf(false, false, true, false, true), steps.map { it.emitsRoundCompletedOnEnd })
        assertEquals(listOf(false, false, false, true, false), steps.map { it.isFinalRoundStart })
        assertEquals(steps.map { it.index }, steps.indices.toList())
        // Round 1 lasts 30 + 15 + 10 = 55 s and round 2 lasts 30 + 15 = 45 s, giving 100 s.
        assertEquals(100_000L, steps.last().endMs)
    }

    @Test
    fun intervalSync_prepCountdownJumpedStepsAndFinish() {
        val engine = TimerEngine(interval(), clock)
        val heard = mutableListOf<TimerEvent>()
        // heard collects what the listener receives, and all collects what the calls return; the
        // last assertion requires both to match in order.
        engine.setListener { heard += it }
        val all = mutableListOf<TimerEvent>()
        fun syncAt(t: Long) = engine.sync(t).also { all += it.events }

        all += engine.start(0).events
        assertEquals(listOf("$WORKOUT_STARTED:null"), all.brief())
        // Prep ends at 5 000 ms. Remaining times of 3 000, 2 100, 2 000 and 500 ms give 3, nothing
        // (3 was already sent), 2 and 1.
        assertEquals(listOf("$PREP_COUNTDOWN:3"), syncAt(2_000).brief())
        assertEquals(emptyList<String>(), syncAt(2_900).brief())
        assertEquals(listOf("$PREP_COUNTDOWN:2"), syncAt(3_000).brief())
        assertEquals(listOf("$PREP_COUNTDOWN:1"), syncAt(4_500).brief())
        assertEquals(listOf("$TRAINING_STARTED:1"), syncAt(5_000).brief())
        // Jump from round 1 training into round 2 rest: the passed rest still completes round 1,
        // but only the step now active is announced.
        val jump = syncAt(31_000)
        assertEquals(listOf("$ROUND_COMPLETED:1", "$REST_STARTED:2"), jump.brief())
        assertEquals(WorkoutPhase.REST, jump.snapshot.phase)
        assertEquals(4_000L, jump.snapshot.displayMs)
        // Past the end: round 2 completes, the final round is still announced, then completion.
        val end = syncAt(60_000)
        assertEquals(
            listOf("$ROUND_COMPLETED:2", "$FINAL_ROUND:3", "$TRAINING_STARTED:3", "$ROUND_COMPLETED:3",
                "$WORKOUT_COMPLETED:3"),
            end.brief(),
        )
        assertEquals(TimerStatus.FINISHED, end.snapshot.status)
        assertEquals(0L, end.snapshot.displayMs)
        assertEquals(45_000L, end.snapshot.elapsedMs)
        // Once finished, further syncs emit nothing.
        assertEquals(emptyList<TimerEvent>(), engine.sync(90_000).events)
        assertEquals(all, heard)
    }

    @Test
    fun pauseResumeAndFinish() {
        val engine = TimerEngine(TimerConfig.CountDown(durationSec = 60), clock)
        engine.start(0)
        val paused = engine.pause(10_000)
        assertEquals(TimerStatus.PAUSED, paused.status)
        // While paused, the display stays at 50 s. After resuming at 100 s, the next 10 s bring it
        // to 40 s, so paused time is not counted.
        assertEquals(50_000L, engine.getSnapshot(100_000).displayMs)
        assertEquals(emptyList<TimerEvent>(), engine.sync(100_000).events)
        val resumed = engine.resume(100_000)
        assertEquals(TimerStatus.RUNNING, resumed.snapshot.status)
        assertEquals(emptyList<TimerEvent>(), resumed.events)
        assertEquals(40_000L, engine.getSnapshot(110_000).displayMs)
        val done = engine.sync(200_000)
        assertEquals(listOf(WORKOUT_COMPLETED), done.events.map { it.type })
        assertEquals(TimerStatus.FINISHED, done.snapshot.status)
        assertEquals("FINISHED", done.snapshot.phaseLabel)

        // Pausing a run that already passed its end finishes it instead.
        val up = TimerEngine(TimerConfig.CountUp(maxSec = 5), clock)
        up.start(0)
        val capped = up.pause(9_000)
        assertEquals(TimerStatus.FINISHED, capped.status)
        assertEquals("MAX REACHED", capped.phaseLabel)
        assertEquals(5_000L, capped.displayMs)
    }

    @Test
    fun pomodoroSteps_skipSessionAndResetCurrentSession() {
        val engine = TimerEngine(Presets.buildPomodoroConfig(workSec = 60, breakSec = 30), clock)
        assertEquals(listOf("$WORKOUT_STARTED:null", "$TRAINING_STARTED:1"), engine.start(0).brief())
        // The break starts at 60 s as REST_STARTED for session 1. Session 1 completes at the end
        // of its break, 90 s.
        assertEquals(listOf("$REST_STARTED:1"), engine.sync(60_000).brief())
        assertEquals(listOf("$ROUND_COMPLETED:1", "$TRAINING_STARTED:2"), engine.sync(90_000).brief())
        // Pomodoro never finishes on its own.
        assertEquals(TimerStatus.RUNNING, engine.sync(90_000 * 50L).snapshot.status)

        val p = TimerEngine(Presets.buildPomodoroConfig(workSec = 60, breakSec = 30), clock)
        p.start(0)
        p.sync(95_000)
        // Skipping a running work session starts its break at once.
        val skip = p.skipSession(100_000)
        assertEquals(listOf("$REST_STARTED:2"), skip.brief())
        assertEquals(TimerStatus.RUNNING, skip.snapshot.status)
        assertEquals(30_000L, skip.snapshot.displayMs)
        assertEquals(emptyList<String>(), p.sync(100_500).brief())
        assertEquals(listOf("$ROUND_COMPLETED:2", "$TRAINING_STARTED:3"), p.sync(130_000).brief())
        // Resetting the current session leaves it idle at its full length.
        val reset = p.resetCurrentSession(140_000)
        assertEquals(TimerStatus.IDLE, reset.status)
        assertEquals(WorkoutPhase.TRAINING, reset.phase)
        assertEquals(60_000L, reset.displayMs)
        assertEquals(3, reset.round)
        val again = p.start(200_000)
        assertEquals("$TRAINING_STARTED:3", again.brief().last())
        assertEquals(50_000L, p.getSnapshot(210_000).displayMs)

        // Skipping while idle moves to the break without starting it.
        val idle = TimerEngine(Presets.buildPomodoroConfig(workSec = 60, breakSec = 30), clock)
        val idleSkip = idle.skipSession(0)
        assertEquals(emptyList<TimerEvent>(), idleSkip.events)
        assertEquals(TimerStatus.IDLE, idleSkip.snapshot.status)
        assertEquals(WorkoutPhase.REST, idleSkip.snapshot.phase)
        assertEquals(listOf("$WORKOUT_STARTED:null", "$REST_STARTED:1"), idle.start(5_000).brief())
    }

    @Test
    fun serializeAndRestore_catchUpRunningAndKeepPaused() {
        // encodeDefaults writes fields that hold default values, so the whole state is
        // round-tripped.
        val json = Json { encodeDefaults = true }
        fun roundTrip(e: TimerEngine) = json.decodeFromString(
            PersistedTimerState.serializer(), json.encodeToString(PersistedTimerState.serializer(), e.serialize()),
        )

        val running = TimerEngine(interval(), clock)
        running.start(0)
        running.sync(6_000)
        val state = roundTrip(running)
        assertEquals(interval(), state.config)
        // now is set before restore, so the restored engine catches up to 31 000 ms on its
        // no-argument sync, with the same events as the jump test.
        now = 31_000
        val restored = TimerEngine.restore(state, clock)
        val caughtUp = restored.sync()
        assertEquals(listOf("$ROUND_COMPLETED:1", "$REST_STARTED:2"), caughtUp.brief())
        assertEquals(2, caughtUp.snapshot.round)

        val paused = TimerEngine(TimerConfig.Stopwatch(), clock)
        paused.start(0)
        paused.pause(12_340)
        // Even after a long gap, a paused engine restores as paused at 12 340 ms. It resumes at
        // now = 900 000 and counts 1 s more by 901 000.
        now = 900_000
        val back = TimerEngine.restore(roundTrip(paused), clock)
        assertEquals(TimerStatus.PAUSED, back.status)
        assertEquals(12_340L, back.getSnapshot().displayMs)
        assertTrue(back.resume().events.isEmpty())
        assertEquals(13_340L, back.getSnapshot(901_000).displayMs)
    }
}
