package com.selrabex.timer.engine

/**
 * Steps are laid end to end from zero, so each startMs equals the previous step's endMs.
 */
fun buildIntervalTimeline(cfg: TimerConfig.Interval): List<TimelineStep> {
    val steps = ArrayList<TimelineStep>()
    var cursor = 0L

    // Rounds clamp to 1..99, so the round loop always runs at least once.
    val rounds = cfg.rounds.coerceIn(1, 99)
    // Prep clamps to 0..60 s, and zero adds no PREP step.
    val prepSec = cfg.prepSec.coerceIn(0, 60)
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

    // Multi-phase mode also needs at least one segment, or the plain training/rest layout is used.
    val useMulti = cfg.useMultiPhase && cfg.segments.isNotEmpty()
    for (r in 1..rounds) {
        val isFinalRound = r == rounds

        if (useMulti) {
            // Segments of zero or negative length are dropped; if none remain, one TRAINING
            // segment of trainingSec (at least 1 s) stands in.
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

                // Clamped to 1..5999 s, e.g. 90 gives 90_000 ms.
                val dur = seg.durationSec.coerceIn(1, 5999) * 1_000L
                val isFirstStepInRound = segIdx == 0
                // When the final round's trailing REST is skipped, the segment before it takes
                // over the round-completed flag.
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
            val trainSec = cfg.trainingSec
            val trainDur = trainSec.coerceIn(1, 5999) * 1_000L
            val restDur = cfg.restSec.coerceIn(0, 5999) * 1_000L

            // The final round gets no rest, so its training step emits round completion itself.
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
    return steps
}
