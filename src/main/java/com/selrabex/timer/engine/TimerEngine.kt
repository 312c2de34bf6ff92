/*
 * Turns a timer configuration into running timer state. For interval workouts it first lays out a
 * back-to-back timeline of PREP, TRAINING and REST steps. The engine then measures elapsed time
 * from an injected clock against one of three things: that timeline, fixed limits for count-down,
 * count-up and stopwatch, or an endless work/break cycle for Pomodoro. Elapsed time is banked
 * milliseconds plus the span since the last start, so pause and resume only move that anchor.
 * Callers keep calling sync, which compares elapsed time with the last announced step and
 * countdown second so each transition event fires once. Snapshots come from the same elapsed
 * value, and serialize/restore carry the bookkeeping across restarts.
 */
package com.selrabex.timer.engine

import kotlin.math.ceil

/**
 * Steps are built back to back from cursor, so each starts where the previous ended and its index
 * equals its list position. Example: prep 5, rounds 3, training 20, rest 10 gives PREP 0–5000,
 * TRAINING/REST pairs ending at 25000, 35000, 55000 and 65000, then a last TRAINING 65000–85000
 * with no rest after it.
 */
fun buildIntervalTimeline(cfg: TimerConfig.Interval): List<TimelineStep> {
    val steps = ArrayList<TimelineStep>()
    var cursor = 0L

    // A zero or negative round count still gives one round, and a zero or negative prep means no
    // PREP step.
    val rounds = cfg.rounds.coerceIn(1, MAX_ROUNDS)
    val prepSec = cfg.prepSec.coerceIn(0, MAX_PREP_SEC)
    if (prepSec > 0) {
        val dur = prepSec * 1_000L
        steps += TimelineStep(
            index = steps.size,
            phase = WorkoutPhase.PREP,
            label = "PREP",
            round = 1,
            totalRounds = rounds,
            startMs = cursor,
            endMs = cursor + dur,
            durationMs = dur,
            isFinalRoundStart = false,
            emitsRoundCompletedOnEnd = false,
        )
        cursor += dur
    }

    // Multi-phase mode needs both the flag and at least one segment; otherwise the fixed
    // training/rest pair below is used.
    val useMulti = cfg.useMultiPhase && cfg.segments.isNotEmpty()
    for (r in 1..rounds) {
        val isFinalRound = r == rounds

        if (useMulti) {
            // Zero-length segments are dropped; if none remain, one TRAINING segment lasting
            // trainingSec (at least one second) is used instead.
            val activeSegments = cfg.segments.filter { it.durationSec > 0 }.ifEmpty {
                listOf(
                    IntervalSegment(
                        label = "TRAINING",
                        phase = SegmentPhase.TRAINING,
                        durationSec = cfg.trainingSec.coerceAtLeast(1),
                    ),
                )
            }

            activeSegments.forEachIndexed { segIdx, seg ->
                // Безопасность: если по ошибке есть REST в конце финального раунда,
                // не добавляем его, сразу переходим к итогу.
                if (isFinalRound && segIdx == activeSegments.lastIndex && seg.phase == SegmentPhase.REST) {
                    return@forEachIndexed
                }

                // Each kept segment lasts between 1 second and MAX_TIMER_SEC.
                val dur = seg.durationSec.coerceIn(1, MAX_TIMER_SEC) * 1_000L
                val isFirstStepInRound = segIdx == 0
                // A round normally ends on its last segment. In the final round, a trailing REST
                // is skipped above, so the segment before it must carry the round-completed flag.
                // Example: segments [TRAINING, REST] in round 3 of 3 give a single TRAINING step
                // with emitsRoundCompletedOnEnd true.
                val isLastStepInRound = segIdx == activeSegments.lastIndex ||
                    (isFinalRound && segIdx == activeSegments.lastIndex - 1 && activeSegments.last().phase == SegmentPhase.REST)

                steps += TimelineStep(
                    index = steps.size,
                    phase = if (seg.phase == SegmentPhase.TRAINING) WorkoutPhase.TRAINING else WorkoutPhase.REST,
                    label = seg.label.uppercase(),
                    round = r,
                    totalRounds = rounds,
                    startMs = cursor,
                    endMs = cursor + dur,
                    durationMs = dur,
                    isFinalRoundStart = isFinalRound && isFirstStepInRound,
                    emitsRoundCompletedOnEnd = isLastStepInRound,
                )
                cursor += dur
            }
        } else {
            // Training lasts at least 1 second, while rest may be 0, which removes REST steps
            // entirely.
            val trainSec = cfg.trainingSec
            val trainDur = trainSec.coerceIn(1, MAX_TIMER_SEC) * 1_000L
            val restDur = cfg.restSec.coerceIn(0, MAX_TIMER_SEC) * 1_000L

            // No REST follows the final round, so that round's TRAINING step both marks the final
            // round start and completes the round.
            val hasRestAfterTraining = restDur > 0L && !isFinalRound

            steps += TimelineStep(
                index = steps.size,
                phase = WorkoutPhase.TRAINING,
                label = "TRAINING",
                round = r,
                totalRounds = rounds,
                startMs = cursor,
                endMs = cursor + trainDur,
                durationMs = trainDur,
                isFinalRoundStart = isFinalRound,
                emitsRoundCompletedOnEnd = !hasRestAfterTraining,
            )
            cursor += trainDur

            if (hasRestAfterTraining) {
                steps += TimelineStep(
                    index = steps.size,
                    phase = WorkoutPhase.REST,
                    label = "REST",
                    round = r,
                    totalRounds = rounds,
                    startMs = cursor,
                    endMs = cursor + restDur,
                    durationMs = restDur,
                    isFinalRoundStart = false,
                    emitsRoundCompletedOnEnd = true,
                )
                cursor += restDur
            }
        }
    }
    // Empty only when prep is zero and every segment was skipped, for example one round whose only
    // segment is REST.
    return steps
}

// ---------------------------------------------------------------------------
// TIMER ENGINE
// ---------------------------------------------------------------------------

/**
 * Platform-agnostic timer state machine.
 *
 * External callers drive state via [start], [pause], [resume], [reset], [sync].
 * Every state-changing call returns an updated [TimerSnapshot]; [sync] also
 * returns the list of events emitted during that call.
 *
 * The wall-clock is injected via [Clock].
 */
class TimerEngine(
    initialConfig: TimerConfig,
    private val clock: Clock = Clock { System.currentTimeMillis() },
    private var listener: TimerEventListener? = null,
) {
  // Replaced only through reconfigure, which also rebuilds timeline and totalDurationMs.
  var config: TimerConfig = initialConfig
    private set

  // Empty for every mode except Interval; the step lookups in evaluateIntervalTransitions and
  // buildIntervalSnapshot rely on its endMs values rising.
  var timeline: List<TimelineStep> =
      if (initialConfig is TimerConfig.Interval) buildIntervalTimeline(initialConfig) else emptyList()
    private set

  // For Interval this is the end of the last step, and for the other modes it is a clamped limit.
  // Pomodoro's value is one work plus one break, but its elapsed time is never clamped to it.
  private var totalDurationMs: Long = computeTotalDurationMs(initialConfig, timeline)

  var status: TimerStatus = TimerStatus.IDLE
    private set

  // Wall-clock time of the latest start or resume. It is null while not running, so
  // computeRawElapsedMs then returns only the banked part.
  private var startedAtMs: Long? = null
  // Elapsed time banked before the current running stretch; pause folds the running span into it.
  private var accumulatedElapsedMs: Long = 0L
  // Last elapsed value that sync evaluated, carried through serialize and restore.
  private var lastEvaluatedElapsedMs: Long = 0L
  // Index of the last interval step or Pomodoro session whose start was announced; -1 means none
  // yet. Transition checks compare against it so no start event repeats.
  private var lastStepIndexEmitted: Int = -1
  // Last PREP countdown second announced, so that each of 3, 2 and 1 is emitted once.
  private var lastCountdownSecEmitted: Int = -1
  // Guards the single WORKOUT_STARTED event per run.
  private var startedEmitted: Boolean = false
  // Guards the single WORKOUT_COMPLETED event; sync never sets it for Pomodoro.
  private var completedEmitted: Boolean = false
  // Pomodoro session index that elapsed time zero maps to; even indices are work and odd ones are
  // break. Skipping or resetting a session moves this index instead of adjusting elapsed time.
  private var pomodoroBaseStepIndex: Int = 0
  private var updatedAtMs: Long = clock.now()

  fun setListener(next: TimerEventListener?) { listener = next }

  // -------------------------- CONFIG / DURATION --------------------------

  private fun computeTotalDurationMs(cfg: TimerConfig, steps: List<TimelineStep>): Long =
      when (cfg) {
        is TimerConfig.Interval -> steps.lastOrNull()?.endMs ?: 0L
        is TimerConfig.CountUp -> cfg.maxSec.coerceIn(1, MAX_TIMER_SEC) * 1000L
        is TimerConfig.CountDown -> cfg.durationSec.coerceIn(1, MAX_TIMER_SEC) * 1000L
        is TimerConfig.Stopwatch -> cfg.maxMs.coerceIn(1000L, MAX_STOPWATCH_MS)
        is TimerConfig.Pomodoro -> (cfg.workSec.coerceIn(1, MAX_TIMER_SEC) + cfg.breakSec.coerceIn(1, MAX_TIMER_SEC)) * 1000L
      }

  // Events are still collected for the caller when the listener throws, because runCatching
  // discards the listener's failure.
  private fun emit(events: MutableList<TimerEvent>, event: TimerEvent) {
    events.add(event)
    runCatching { listener?.onEvent(event) }
  }

  // If the clock moves backwards after the start, the running span adds nothing rather than
  // subtracting time.
  private fun computeRawElapsedMs(now: Long): Long {
    val start = startedAtMs
    return if (status == TimerStatus.RUNNING && start != null) {
      accumulatedElapsedMs + maxOf(0L, now - start)
    } else {
      accumulatedElapsedMs
    }
  }

  // -------------------------- PUBLIC CONTROL API --------------------------

  fun start(nowOverride: Long? = null): SyncResult {
    val now = nowOverride ?: clock.now()
    // Calling start while running only syncs, and calling it while paused resumes without clearing
    // progress.
    if (status == TimerStatus.RUNNING) return sync(now)
    if (status == TimerStatus.PAUSED) return resume(now)

    accumulatedElapsedMs = 0
    lastEvaluatedElapsedMs = 0
    // Pomodoro starts from its base session, so the marker is set one below it and the first sync
    // announces that session. Example: base 3 sets 2, and sync at elapsed 0 resolves step 3 and
    // emits REST_STARTED.
    lastStepIndexEmitted = if (config is TimerConfig.Pomodoro) pomodoroBaseStepIndex - 1 else -1
    lastCountdownSecEmitted = -1
    startedEmitted = false
    completedEmitted = false
    startedAtMs = now
    status = TimerStatus.RUNNING
    updatedAtMs = now
    // This sync emits WORKOUT_STARTED and the first step's events in the same call.
    return sync(now)
  }

  fun pause(nowOverride: Long? = null): TimerSnapshot {
    val now = nowOverride ?: clock.now()
    if (status == TimerStatus.RUNNING) {
      // Syncing first lets a timer that has just reached its end become FINISHED instead of
      // PAUSED.
      sync(now)
      if (status == TimerStatus.RUNNING) {
        val raw = computeRawElapsedMs(now)
        // Outside Pomodoro, banked time is capped at the total so a later resume cannot start past
        // the end.
        accumulatedElapsedMs = if (config is TimerConfig.Pomodoro) raw else minOf(totalDurationMs, raw)
        startedAtMs = null
        status = TimerStatus.PAUSED
        updatedAtMs = now
      }
    }
    return getSnapshot(now)
  }

  fun resume(nowOverride: Long? = null): SyncResult {
    val now = nowOverride ?: clock.now()
    // Only a paused timer resumes; any other state returns a snapshot with no events.
    if (status != TimerStatus.PAUSED) return SyncResult(getSnapshot(now), emptyList())
    // Banked time stays in accumulatedElapsedMs, and the new anchor counts only from now.
    startedAtMs = now
    status = TimerStatus.RUNNING
    updatedAtMs = now
    return sync(now)
  }

  fun reset(nowOverride: Long? = null): TimerSnapshot {
    val now = nowOverride ?: clock.now()
    // Returns to IDLE with every event marker cleared, so the next start replays WORKOUT_STARTED
    // and all step events; config and timeline are kept.
    status = TimerStatus.IDLE
    startedAtMs = null
    accumulatedElapsedMs = 0
    lastEvaluatedElapsedMs = 0
    lastStepIndexEmitted = -1
    lastCountdownSecEmitted = -1
    startedEmitted = false
    completedEmitted = false
    pomodoroBaseStepIndex = 0
    updatedAtMs = now
    return getSnapshot(now)
  }

  fun resetCurrentSession(nowOverride: Long? = null): TimerSnapshot {
    val now = nowOverride ?: clock.now()
    // Outside Pomodoro this is a full reset.
    if (config !is TimerConfig.Pomodoro) return reset(now)
    // The session active now becomes the base, so its clock restarts from zero while cycle
    // numbering carries on. Example: with base 0, 25-minute work and 5-minute break, 1,600,000 ms
    // resolves to step 1, so the engine goes idle on that break.
    val current = resolvePomodoroStep(computeRawElapsedMs(now))
    pomodoroBaseStepIndex = current.stepIndex
    status = TimerStatus.IDLE
    startedAtMs = null
    accumulatedElapsedMs = 0
    lastEvaluatedElapsedMs = 0
    // Set one below the base so the next start announces this session again.
    lastStepIndexEmitted = current.stepIndex - 1
    lastCountdownSecEmitted = -1
    startedEmitted = false
    completedEmitted = false
    updatedAtMs = now
    return getSnapshot(now)
  }

  fun skipSession(nowOverride: Long? = null): SyncResult {
    val now = nowOverride ?: clock.now()
    val events = mutableListOf<TimerEvent>()
    if (config !is TimerConfig.Pomodoro) return SyncResult(getSnapshot(now), events)
    // The next session is counted from the one active now, not from the base.
    val current = resolvePomodoroStep(computeRawElapsedMs(now))
    val nextStepIndex = current.stepIndex + 1
    val wasRunning = status == TimerStatus.RUNNING
    pomodoroBaseStepIndex = nextStepIndex
    accumulatedElapsedMs = 0
    lastEvaluatedElapsedMs = 0
    lastCountdownSecEmitted = -1
    completedEmitted = false
    updatedAtMs = now

    // A running timer keeps running on the next session and announces it directly here. The marker
    // is set to that index so the next sync does not announce it again. A paused or idle timer
    // goes idle on the next session instead.
    if (wasRunning) {
      status = TimerStatus.RUNNING
      startedAtMs = now
      startedEmitted = true
      lastStepIndexEmitted = nextStepIndex
      // Elapsed time is zero from the new base, so this resolves to the next session itself.
      val nextStep = resolvePomodoroStep(0)
      emit(
          events,
          TimerEvent(
              type =
                  if (nextStep.session == PomodoroSessionType.WORK)
                      TimerEventType.TRAINING_STARTED
                  else TimerEventType.REST_STARTED,
              timestampMs = now,
              round = nextStep.cycle,
              phaseLabel = nextStep.phaseLabel,
          ),
      )
    } else {
      status = TimerStatus.IDLE
      startedAtMs = null
      startedEmitted = false
      lastStepIndexEmitted = nextStepIndex - 1
    }
    return SyncResult(getSnapshot(now), events)
  }

  fun reconfigure(nextConfig: TimerConfig, nowOverride: Long? = null): TimerSnapshot {
    config = nextConfig
    timeline = if (nextConfig is TimerConfig.Interval) buildIntervalTimeline(nextConfig) else emptyList()
    totalDurationMs = computeTotalDurationMs(nextConfig, timeline)
    // reset clears pomodoroBaseStepIndex and every event marker, so a new config always starts
    // from its beginning.
    return reset(nowOverride)
  }

  // -------------------------- SYNC / EVENT EMISSION --------------------------

  fun sync(nowOverride: Long? = null): SyncResult {
    val now = nowOverride ?: clock.now()
    val events = mutableListOf<TimerEvent>()
    // Only a running timer advances; any other state returns a snapshot with no events.
    if (status != TimerStatus.RUNNING) return SyncResult(getSnapshot(now), events)

    val rawElapsed = computeRawElapsedMs(now)
    val isContinuous = config is TimerConfig.Pomodoro
    // Pomodoro cycles without end, so its elapsed time is only floored at zero. Other modes clamp
    // to the total so no step past the end is resolved.
    val elapsed = if (isContinuous) maxOf(0L, rawElapsed) else rawElapsed.coerceIn(0L, totalDurationMs)

    // Checked before transitions so WORKOUT_STARTED comes before the first step event in the
    // returned list.
    if (!startedEmitted) {
      startedEmitted = true
      emit(events, TimerEvent(TimerEventType.WORKOUT_STARTED, now))
    }

    if (config is TimerConfig.Interval) {
      evaluateIntervalTransitions(elapsed, now, events)
    } else if (config is TimerConfig.Pomodoro) {
      evaluatePomodoroTransitions(elapsed, now, events)
    }

    // Reaching the total finishes every mode except Pomodoro. Elapsed time is pinned to the total
    // and the anchor dropped, so later snapshots stay at the end. round and totalRounds are filled
    // only for Interval.
    if (!isContinuous && elapsed >= totalDurationMs && !completedEmitted) {
      completedEmitted = true
      accumulatedElapsedMs = totalDurationMs
      startedAtMs = null
      status = TimerStatus.FINISHED
      val intervalCfg = config as? TimerConfig.Interval
      emit(
          events,
          TimerEvent(
              type = TimerEventType.WORKOUT_COMPLETED,
              timestampMs = now,
              round = intervalCfg?.rounds,
              totalRounds = intervalCfg?.rounds,
          ),
      )
    }

    lastEvaluatedElapsedMs = elapsed
    updatedAtMs = now
    return SyncResult(getSnapshot(now), events)
  }

  // One resolved Pomodoro session: its place in the endless work/break sequence plus the time
  // spent and left in it.
  private data class PomodoroStep(
      val stepIndex: Int,
      val session: PomodoroSessionType,
      val phase: WorkoutPhase,
      val phaseLabel: String,
      val cycle: Int,
      val durationMs: Long,
      val elapsedMs: Long,
      val remainingMs: Long,
  )

  // Maps elapsed time since the base session to an absolute session index. From an even base it
  // counts whole work+break cycles; from an odd base it first uses up the opening break. Example
  // with 25-minute work and 5-minute break: base 0 at 1,600,000 ms gives step 1, 100,000 ms into a
  // break; base 1 at 350,000 ms gives step 2, 50,000 ms into the second work session.
  private fun resolvePomodoroStep(elapsedMs: Long): PomodoroStep {
    val cfg = config as TimerConfig.Pomodoro
    val workMs = cfg.workSec.coerceIn(1, MAX_TIMER_SEC) * 1000L
    val breakMs = cfg.breakSec.coerceIn(1, MAX_TIMER_SEC) * 1000L
    val cycleMs = workMs + breakMs
    val safeElapsed = maxOf(0L, elapsedMs)
    val base = maxOf(0, pomodoroBaseStepIndex)

    val stepIndex: Int
    val stepElapsedMs: Long

    if (base % 2 == 0) {
      val fullCycles = (safeElapsed / cycleMs).toInt()
      val rem = safeElapsed - fullCycles * cycleMs
      if (rem < workMs) {
        stepIndex = base + fullCycles * 2
        stepElapsedMs = rem
      } else {
        stepIndex = base + fullCycles * 2 + 1
        stepElapsedMs = rem - workMs
      }
    } else {
      if (safeElapsed < breakMs) {
        stepIndex = base
        stepElapsedMs = safeElapsed
      } else {
        val afterFirstBreak = safeElapsed - breakMs
        val nextEven = base + 1
        val fullCycles = (afterFirstBreak / cycleMs).toInt()
        val rem = afterFirstBreak - fullCycles * cycleMs
        if (rem < workMs) {
          stepIndex = nextEven + fullCycles * 2
          stepElapsedMs = rem
        } else {
          stepIndex = nextEven + fullCycles * 2 + 1
          stepElapsedMs = rem - workMs
        }
      }
    }

    /**
     * Parity of the absolute index decides the session type, and cycle is stepIndex / 2 + 1, so
     * steps 0 and 1 both belong to cycle 1.
     */
    val isWork = stepIndex % 2 == 0
    val durationMs = if (isWork) workMs else breakMs
    val clampedElapsed = stepElapsedMs.coerceIn(0L, durationMs)
    val remainingMs = maxOf(0L, durationMs - clampedElapsed)
    return PomodoroStep(
        stepIndex = stepIndex,
        session = if (isWork) PomodoroSessionType.WORK else PomodoroSessionType.BREAK,
        phase = if (isWork) WorkoutPhase.TRAINING else WorkoutPhase.REST,
        phaseLabel = if (isWork) "WORK" else "BREAK",
        cycle = stepIndex / 2 + 1,
        durationMs = durationMs,
        elapsedMs = clampedElapsed,
        remainingMs = remainingMs,
    )
  }

  // Acts once per newly reached session, and repeated syncs within one session return early. If
  // several sessions passed since the last sync, only the current one is announced.
  private fun evaluatePomodoroTransitions(elapsed: Long, now: Long, events: MutableList<TimerEvent>) {
    val active = resolvePomodoroStep(elapsed)
    if (active.stepIndex <= lastStepIndexEmitted) return

    // A new work session closes the cycle before it, so ROUND_COMPLETED carries that earlier
    // cycle. Nothing is closed before any session has been announced.
    if (lastStepIndexEmitted >= 0 && active.session == PomodoroSessionType.WORK) {
      emit(events, TimerEvent(TimerEventType.ROUND_COMPLETED, now, round = maxOf(1, active.cycle - 1)))
    }

    emit(
        events,
        TimerEvent(
            type =
                if (active.session == PomodoroSessionType.WORK) TimerEventType.TRAINING_STARTED
                else TimerEventType.REST_STARTED,
            timestampMs = now,
            round = active.cycle,
            phaseLabel = active.phaseLabel,
        ),
    )
    lastStepIndexEmitted = active.stepIndex
  }

  private fun evaluateIntervalTransitions(elapsed: Long, now: Long, events: MutableList<TimerEvent>) {
    val len = timeline.size
    if (len == 0) return

    // The active step is the first whose end lies after elapsed; activeIdx equal to len means
    // every step has ended.
    var activeIdx = len
    for (i in 0 until len) {
      if (elapsed < timeline[i].endMs) {
        activeIdx = i
        break
      }
    }

    // Steps after the last announced one, up to the active one, still need handling; once all have
    // ended, the range stops at the last step.
    val startScan = maxOf(0, lastStepIndexEmitted + 1)
    val endScan = minOf(len - 1, activeIdx)

    // Round completion for the previously emitted step once it has ended
    if (lastStepIndexEmitted in 0 until len && elapsed >= timeline[lastStepIndexEmitted].endMs) {
      val prevStep = timeline[lastStepIndexEmitted]
      if (prevStep.emitsRoundCompletedOnEnd) {
        emit(
            events,
            TimerEvent(
                TimerEventType.ROUND_COMPLETED,
                now,
                round = prevStep.round,
                totalRounds = prevStep.totalRounds,
            ),
        )
      }
    }

    // Steps passed within one sync, such as after a long gap, get no start event but still report
    // their round completion. Only the active step, or the last one when everything has ended, is
    // announced. Example: with the marker at PREP, elapsed jumping into step 3 makes steps 1 and 2
    // emit only the ROUND_COMPLETED flags they carry, and step 3 emits its start.
    for (i in startScan..endScan) {
      val step = timeline[i]
      val isStepAlreadyPassed = elapsed >= step.endMs

      if (!isStepAlreadyPassed || i == endScan) {
        if (step.phase == WorkoutPhase.TRAINING) {
          // FINAL_ROUND is emitted just before the training start of the final round's first step.
          if (step.isFinalRoundStart) {
            emit(
                events,
                TimerEvent(
                    TimerEventType.FINAL_ROUND,
                    now,
                    round = step.round,
                    totalRounds = step.totalRounds,
                    phaseLabel = step.label,
                ),
            )
          }
          emit(
              events,
              TimerEvent(
                  TimerEventType.TRAINING_STARTED,
                  now,
                  round = step.round,
                  totalRounds = step.totalRounds,
                  phaseLabel = step.label,
              ),
          )
        } else if (step.phase == WorkoutPhase.REST) {
          emit(
              events,
              TimerEvent(
                  TimerEventType.REST_STARTED,
                  now,
                  round = step.round,
                  totalRounds = step.totalRounds,
                  phaseLabel = step.label,
              ),
          )
        }
      }

      if (isStepAlreadyPassed && step.emitsRoundCompletedOnEnd) {
        emit(
            events,
            TimerEvent(TimerEventType.ROUND_COMPLETED, now, round = step.round, totalRounds = step.totalRounds),
        )
      }
      // Advanced for each handled step, so the next sync continues after the active step and
      // completes it through the check above once it ends.
      lastStepIndexEmitted = i
    }

    if (activeIdx < len) {
      val currentStep = timeline[activeIdx]
      // Countdown ticks come only while PREP is the active step.
      if (currentStep.phase == WorkoutPhase.PREP) {
        // Seconds left are rounded up, so 2,800 ms and 2,100 ms both give 3.
        // lastCountdownSecEmitted makes each of 3, 2 and 1 fire once.
        val remSec = ceil((currentStep.endMs - elapsed).toDouble() / 1000.0).toInt()
        if (remSec in 1..3 && remSec != lastCountdownSecEmitted) {
          lastCountdownSecEmitted = remSec
          emit(
              events,
              TimerEvent(
                  TimerEventType.PREP_COUNTDOWN,
                  now,
                  countdownSec = remSec,
              ),
          )
        }
      }
    }
  }

  // -------------------------- SNAPSHOT --------------------------

  fun getSnapshot(nowOverride: Long? = null): TimerSnapshot {
    val now = nowOverride ?: clock.now()
    val rawElapsed = computeRawElapsedMs(now)

    // Pomodoro uses unclamped elapsed time, since its total is one cycle, not an end.
    if (config is TimerConfig.Pomodoro) {
      return buildPomodoroSnapshot(maxOf(0L, rawElapsed))
    }

    // Other modes never report elapsed time beyond their total.
    val elapsed = rawElapsed.coerceIn(0L, totalDurationMs)
    val cfg = config

    return when (cfg) {
      is TimerConfig.Interval -> buildIntervalSnapshot(cfg, elapsed)

      is TimerConfig.CountDown -> {
        // Count-down shows remaining time, so progress falls from 1 to 0.
        val remaining = maxOf(0L, totalDurationMs - elapsed)
        val phase = when (status) {
          TimerStatus.FINISHED -> WorkoutPhase.FINISHED
          TimerStatus.IDLE -> WorkoutPhase.IDLE
          else -> WorkoutPhase.TRAINING
        }
        val label = when (status) {
          TimerStatus.FINISHED -> "FINISHED"
          TimerStatus.IDLE -> "READY"
          TimerStatus.PAUSED -> "PAUSED"
          TimerStatus.RUNNING -> "COUNTDOWN"
        }
        TimerSnapshot(
            mode = TimerMode.COUNTDOWN,
            id = cfg.id,
            title = cfg.name,
            status = status,
            phase = phase,
            phaseLabel = label,
            displayMs = remaining,
            elapsedMs = elapsed,
            totalDurationMs = totalDurationMs,
            phaseDurationMs = totalDurationMs,
            phaseElapsedMs = elapsed,
            phaseRemainingMs = remaining,
            progress = if (totalDurationMs > 0) remaining.toFloat() / totalDurationMs.toFloat() else 0f,
            round = 0,
            totalRounds = 0,
            nextPhaseCountdownMs = if (status == TimerStatus.RUNNING && remaining > 0) remaining else null,
        )
      }

      is TimerConfig.CountUp -> {
        // Count-up shows elapsed time, with progress rising from 0 toward 1 as it nears the
        // maximum.
        val remaining = maxOf(0L, totalDurationMs - elapsed)
        val phase = when (status) {
          TimerStatus.FINISHED -> WorkoutPhase.FINISHED
          TimerStatus.IDLE -> WorkoutPhase.IDLE
          else -> WorkoutPhase.TRAINING
        }
        val label = when (status) {
          TimerStatus.FINISHED -> "MAX REACHED"
          TimerStatus.IDLE -> "READY"
          TimerStatus.PAUSED -> "PAUSED"
          TimerStatus.RUNNING -> "COUNT UP"
        }
        TimerSnapshot(
            mode = TimerMode.COUNTUP,
            id = cfg.id,
            title = cfg.name,
            status = status,
            phase = phase,
            phaseLabel = label,
            displayMs = elapsed,
            elapsedMs = elapsed,
            totalDurationMs = totalDurationMs,
            phaseDurationMs = totalDurationMs,
            phaseElapsedMs = elapsed,
            phaseRemainingMs = remaining,
            progress = if (totalDurationMs > 0) elapsed.toFloat() / totalDurationMs.toFloat() else 0f,
            round = 0,
            totalRounds = 0,
            nextPhaseCountdownMs = if (status == TimerStatus.RUNNING && remaining > 0) remaining else null,
        )
      }

      is TimerConfig.Stopwatch -> {
        // Stopwatch progress is the fraction of the current minute, so 90,000 ms gives 30,000 /
        // 60,000 = 0.5. The maximum only ends the run through sync.
        val remaining = maxOf(0L, totalDurationMs - elapsed)
        val phase = when (status) {
          TimerStatus.FINISHED -> WorkoutPhase.FINISHED
          TimerStatus.IDLE -> WorkoutPhase.IDLE
          else -> WorkoutPhase.TRAINING
        }
        val label = when (status) {
          TimerStatus.FINISHED -> "MAX REACHED"
          TimerStatus.IDLE -> "READY"
          TimerStatus.PAUSED -> "PAUSED"
          TimerStatus.RUNNING -> "RUNNING"
        }
        TimerSnapshot(
            mode = TimerMode.STOPWATCH,
            id = cfg.id,
            title = cfg.name,
            status = status,
            phase = phase,
            phaseLabel = label,
            displayMs = elapsed,
            elapsedMs = elapsed,
            totalDurationMs = totalDurationMs,
            phaseDurationMs = totalDurationMs,
            phaseElapsedMs = elapsed,
            phaseRemainingMs = remaining,
            progress = (elapsed % 60000L).toFloat() / 60000f,
            round = 0,
            totalRounds = 0,
            nextPhaseCountdownMs = if (status == TimerStatus.RUNNING && remaining > 0) remaining else null,
        )
      }

      is TimerConfig.Pomodoro -> buildPomodoroSnapshot(maxOf(0L, rawElapsed))
    }
  }

  private fun buildIntervalSnapshot(cfg: TimerConfig.Interval, elapsed: Long): TimerSnapshot {
    val totalRounds = cfg.rounds.coerceIn(1, MAX_ROUNDS)

    // Before start, the first step's full length is shown, which is PREP when present; trainingSec
    // is shown when the timeline is empty.
    if (status == TimerStatus.IDLE) {
      val step = timeline.firstOrNull()
      val initialMs = step?.durationMs ?: (cfg.trainingSec * 1000L)
      return TimerSnapshot(
          mode = TimerMode.INTERVAL,
          id = cfg.id,
          title = cfg.name,
          status = TimerStatus.IDLE,
          phase = WorkoutPhase.IDLE,
          phaseLabel = "READY",
          displayMs = initialMs,
          elapsedMs = 0L,
          totalDurationMs = totalDurationMs,
          phaseDurationMs = initialMs,
          phaseElapsedMs = 0L,
          phaseRemainingMs = initialMs,
          progress = 1f,
          round = 1,
          totalRounds = totalRounds,
          nextPhaseCountdownMs = null,
      )
    }

    // Reaching the total reports FINISHED even if the status field is still RUNNING, because a
    // snapshot can be taken between syncs.
    if (status == TimerStatus.FINISHED || elapsed >= totalDurationMs || timeline.isEmpty()) {
      return TimerSnapshot(
          mode = TimerMode.INTERVAL,
          id = cfg.id,
          title = cfg.name,
          status = TimerStatus.FINISHED,
          phase = WorkoutPhase.FINISHED,
          phaseLabel = "FINISHED",
          displayMs = 0L,
          elapsedMs = totalDurationMs,
          totalDurationMs = totalDurationMs,
          phaseDurationMs = 0L,
          phaseElapsedMs = 0L,
          phaseRemainingMs = 0L,
          progress = 0f,
          round = totalRounds,
          totalRounds = totalRounds,
          nextPhaseCountdownMs = null,
      )
    }

    // Same lookup as evaluateIntervalTransitions; falling back to the last step only covers the
    // ended case already handled above.
    val step = timeline.firstOrNull { elapsed < it.endMs } ?: timeline.last()
    val phaseElapsed = maxOf(0L, elapsed - step.startMs)
    val phaseRemaining = maxOf(0L, step.endMs - elapsed)
    // Progress is the remaining share of the step: 1 at its start and 0 at its end.
    val progress = if (step.durationMs > 0) phaseRemaining.toFloat() / step.durationMs.toFloat() else 0f

    return TimerSnapshot(
        mode = TimerMode.INTERVAL,
        id = cfg.id,
        title = cfg.name,
        status = status,
        phase = step.phase,
        phaseLabel = step.label,
        displayMs = phaseRemaining,
        elapsedMs = elapsed,
        totalDurationMs = totalDurationMs,
        phaseDurationMs = step.durationMs,
        phaseElapsedMs = phaseElapsed,
        phaseRemainingMs = phaseRemaining,
        progress = progress,
        round = step.round,
        totalRounds = step.totalRounds,
        nextPhaseCountdownMs = if (status == TimerStatus.RUNNING) phaseRemaining else null,
    )
  }

  private fun buildPomodoroSnapshot(elapsed: Long): TimerSnapshot {
    val cfg = config as TimerConfig.Pomodoro
    // While idle, the base session is shown from its start regardless of elapsed time. totalRounds
    // is 0 because cycles never end.
    val step = resolvePomodoroStep(if (status == TimerStatus.IDLE) 0L else elapsed)
    val progress = if (step.durationMs > 0) step.remainingMs.toFloat() / step.durationMs.toFloat() else 0f

    return TimerSnapshot(
        mode = TimerMode.POMODORO,
        id = cfg.id,
        title = cfg.name,
        status = status,
        phase = step.phase,
        phaseLabel = step.phaseLabel,
        displayMs = step.remainingMs,
        elapsedMs = elapsed,
        totalDurationMs = totalDurationMs,
        phaseDurationMs = step.durationMs,
        phaseElapsedMs = step.elapsedMs,
        phaseRemainingMs = step.remainingMs,
        progress = progress,
        round = step.cycle,
        totalRounds = 0,
        nextPhaseCountdownMs = if (status == TimerStatus.RUNNING) step.remainingMs else null,
    )
  }

  // -------------------------- PERSISTENCE --------------------------

  fun serialize(): PersistedTimerState = PersistedTimerState(
      version = 1,
      config = config,
      status = status,
      startedAtMs = startedAtMs,
      accumulatedElapsedMs = accumulatedElapsedMs,
      lastEvaluatedElapsedMs = lastEvaluatedElapsedMs,
      lastStepIndexEmitted = lastStepIndexEmitted,
      lastCountdownSecEmitted = lastCountdownSecEmitted,
      startedEmitted = startedEmitted,
      completedEmitted = completedEmitted,
      pomodoroBaseStepIndex = if (config is TimerConfig.Pomodoro) pomodoroBaseStepIndex else 0,
      updatedAtMs = updatedAtMs,
  )

  /**
   * Restores an engine from a previously serialized state.
   */
  companion object {
    fun restore(
        state: PersistedTimerState,
        clock: Clock = Clock { System.currentTimeMillis() },
        listener: TimerEventListener? = null,
    ): TimerEngine {
      // The constructor rebuilds timeline and total from the config, so only the mutable
      // bookkeeping is copied below.
      val engine = TimerEngine(state.config, clock, listener)
      engine.status = state.status
      // A saved start time is kept, so a timer saved while running also counts the time between
      // serialize and restore.
      engine.startedAtMs = state.startedAtMs
      // Negative saved values are floored at zero.
      engine.accumulatedElapsedMs = maxOf(0L, state.accumulatedElapsedMs)
      engine.lastEvaluatedElapsedMs = maxOf(0L, state.lastEvaluatedElapsedMs)
      engine.lastStepIndexEmitted = state.lastStepIndexEmitted
      engine.lastCountdownSecEmitted = state.lastCountdownSecEmitted
      engine.startedEmitted = state.startedEmitted
      engine.completedEmitted = state.completedEmitted
      engine.pomodoroBaseStepIndex = maxOf(0, state.pomodoroBaseStepIndex)
      // A non-positive saved timestamp is replaced with the current clock time.
      engine.updatedAtMs = if (state.updatedAtMs > 0) state.updatedAtMs else engine.clock.now()
      return engine
    }
  }
}
