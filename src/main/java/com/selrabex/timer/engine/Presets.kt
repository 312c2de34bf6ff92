/*
 * Holds three fixed interval presets, ten default WRC groups and the validators that force stored
 * or user-supplied values into the limits from TimerLimits. validateWrcGroup starts from the
 * default group for a slot, clamps each numeric field, then passes the clamped training and rest
 * times to validateSegments as fallbacks. The build functions turn a preset id, a WRC group or
 * pomodoro durations into TimerConfig values and clamp again, so their output stays in range even
 * for input that skipped validation.
 */
package com.selrabex.timer.engine

/**
 * Predefined presets + validated defaults.
 */
object Presets {

    // ─── PREDEFINED SESSIONS ─────────────────────────────────────────────
    val TABATA = PresetDefinition("tabata", "Tabata", "0:20 / 0:10 × 8", 20, 10, 8)
    /**
     * Durations are in seconds; the third string is a literal display label and is not computed
     * from the numbers.
     */
    val BADM1 = PresetDefinition("badm1", "Badm1", "5:00 / 1:00 × 5", 300, 60, 5)
    val BADM2 = PresetDefinition("badm2", "Badm2", "7:00 / 1:00 × 5", 420, 60, 5)

    /**
     * Keyed by each preset's id; buildPresetIntervalConfig looks ids up here.
     */
    val ALL_PREDEFINED: Map<String, PresetDefinition> = mapOf(
        TABATA.id to TABATA,
        BADM1.id to BADM1,
        BADM2.id to BADM2,
    )

    val QUICK_WRC_NAMES: List<String> = listOf(
        "Footwork", "Multi-Shuttle", "Smash Drill", "Agility",
        "Endurance", "Defense", "Rally HIIT", "Core Power",
        "Sprint", "Match Sim",
    )

    /**
     * validateSettings returns this same instance when given null.
     */
    val DEFAULT_SETTINGS: AppSettings = AppSettings()

    private data class WrcDefault(val name: String, val trainingSec: Int, val restSec: Int, val rounds: Int)

    /**
     * Element i holds group i+1, so the list must keep exactly WRC_GROUP_COUNT entries or
     * createDefaultWrcGroup fails for the higher indices.
     */
    private val wrcDefaults: List<WrcDefault> = listOf(
        WrcDefault("WRC 1", 60, 20, 6),
        WrcDefault("WRC 2", 90, 30, 5),
        WrcDefault("WRC 3", 120, 30, 5),
        WrcDefault("WRC 4", 180, 60, 4),
        WrcDefault("WRC 5", 45, 15, 8),
        WrcDefault("WRC 6", 30, 15, 10),
        WrcDefault("WRC 7", 40, 20, 6),
        WrcDefault("WRC 8", 240, 60, 4),
        WrcDefault("WRC 9", 300, 90, 3),
        WrcDefault("WRC 10", 60, 0, 5),
    )

    fun createDefaultWrcGroup(index: Int): WrcGroup {
        // Out-of-range indices are clamped rather than rejected: 0 or -3 become group 1, and 15
        // becomes group 10.
        val safeIdx = index.coerceIn(1, WRC_GROUP_COUNT)
        val d = wrcDefaults[safeIdx - 1]
        // The rest segment gets at least 10 s even when restSec is lower, so WRC 10 keeps restSec
        // 0 but gets a 10 s "Rest 1" segment.
        return WrcGroup(
            id = "wrc_$safeIdx",
            index = safeIdx,
            name = d.name,
            trainingSec = d.trainingSec,
            restSec = d.restSec,
            rounds = d.rounds,
            prepSec = null,
            useMultiPhase = false,
            segments = listOf(
                IntervalSegment("Training 1", SegmentPhase.TRAINING, d.trainingSec),
                IntervalSegment("Rest 1", SegmentPhase.REST, maxOf(10, d.restSec)),
            ),
        )
    }

    /**
     * Builds groups 1 through 10 in order, each as a new instance.
     */
    fun createDefaultWrcGroups(): List<WrcGroup> = (1..WRC_GROUP_COUNT).map { createDefaultWrcGroup(it) }

    // ─── VALIDATION ──────────────────────────────────────────────────────

    fun clampInt(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

    fun sanitizeName(value: String?, fallback: String): String {
        // Trims first, then keeps at most 20 characters; null or whitespace-only input ends up
        // empty and takes the fallback.
        val trimmed = value?.trim()?.take(20).orEmpty()
        return if (trimmed.isEmpty()) fallback else trimmed
    }

    fun validateSegments(
        raw: List<IntervalSegment>?,
        fallbackTrainingSec: Int,
        fallbackRestSec: Int,
    ): List<IntervalSegment> {
        // With no segments, a training and rest pair is rebuilt from the fallbacks: training at
        // least 1 s, rest allowed to be 0.
        if (raw.isNullOrEmpty()) {
            return listOf(
                IntervalSegment(
                    "Training 1",
                    SegmentPhase.TRAINING,
                    clampInt(fallbackTrainingSec, 1, MAX_TIMER_SEC),
                ),
                IntervalSegment(
                    "Rest 1",
                    SegmentPhase.REST,
                    clampInt(fallbackRestSec, 0, MAX_TIMER_SEC),
                ),
            )
        }
        // Keeps at most six segments and drops the rest; training lasts at least 1 s, rest may be
        // 0, both capped at MAX_TIMER_SEC.
        val clean = raw
            .take(6)
            .mapIndexed { i, s ->
                val minV = if (s.phase == SegmentPhase.TRAINING) 1 else 0
                // Fallback labels use the position in the list, so an unnamed third segment with
                // phase REST becomes "Rest 3".
                val fb = if (s.phase == SegmentPhase.TRAINING) "Training ${i + 1}" else "Rest ${i + 1}"
                IntervalSegment(
                    label = sanitizeName(s.label, fb),
                    phase = s.phase,
                    durationSec = clampInt(s.durationSec, minV, MAX_TIMER_SEC),
                )
            }
        // Training is clamped to at least 1 s, so an all-zero list means every kept segment is a
        // zero-length rest; it is replaced by a single training segment.
        if (clean.isEmpty() || clean.all { it.durationSec == 0 }) {
            return listOf(
                IntervalSegment(
                    "Training 1",
                    SegmentPhase.TRAINING,
                    clampInt(fallbackTrainingSec, 1, MAX_TIMER_SEC),
                ),
            )
        }
        return clean
    }

    /**
     * The index argument, not raw.id or raw.index, decides the result's id and index, so a stored
     * group is renumbered to the slot it is validated for.
     */
    fun validateWrcGroup(raw: WrcGroup?, index: Int): WrcGroup {
        val def = createDefaultWrcGroup(index)
        if (raw == null) return def
        // These are clamped before the segments are checked because validateSegments uses them as
        // fallbacks.
        val trainingSec = clampInt(raw.trainingSec, 1, MAX_TIMER_SEC)
        val restSec = clampInt(raw.restSec, 0, MAX_TIMER_SEC)
        val rounds = clampInt(raw.rounds, 1, MAX_ROUNDS)
        // A null prepSec stays null; buildWrcIntervalConfig then uses the global prep time.
        val prepSec = raw.prepSec?.let { clampInt(it, 0, MAX_PREP_SEC) }
        val segments = validateSegments(raw.segments, trainingSec, restSec)
        return WrcGroup(
            id = "wrc_${def.index}",
            index = def.index,
            name = sanitizeName(raw.name, def.name),
            trainingSec = trainingSec,
            restSec = restSec,
            rounds = rounds,
            prepSec = prepSec,
            useMultiPhase = raw.useMultiPhase,
            segments = segments,
        )
    }

    fun validateSettings(raw: AppSettings?): AppSettings {
        // Only the two timing fields are clamped; every other field is copied as given.
        if (raw == null) return DEFAULT_SETTINGS
        return raw.copy(
            prepDurationSec = clampInt(raw.prepDurationSec, 0, MAX_PREP_SEC),
            countdownStartSec = clampInt(raw.countdownStartSec, 1, MAX_TIMER_SEC),
        )
    }

    fun buildPresetIntervalConfig(presetId: String, prepSec: Int): TimerConfig.Interval {
        // An unknown id gives the Tabata preset, for example "foo" yields 20 s / 10 s × 8.
        val p = ALL_PREDEFINED[presetId] ?: TABATA
        return TimerConfig.Interval(
            id = p.id,
            name = p.name,
            trainingSec = p.trainingSec,
            restSec = p.restSec,
            rounds = p.rounds,
            prepSec = clampInt(prepSec, 0, MAX_PREP_SEC),
        )
    }

    fun buildWrcIntervalConfig(group: WrcGroup, globalPrepSec: Int): TimerConfig.Interval {
        // The group's own prep time wins when set, otherwise the global value; for example, a null
        // group value with a global 90 gives 60.
        val prep = (group.prepSec ?: globalPrepSec).let { clampInt(it, 0, MAX_PREP_SEC) }
        // Segments are passed only when useMultiPhase is on; otherwise the config gets an empty
        // list.
        return TimerConfig.Interval(
            id = group.id,
            name = group.name,
            trainingSec = clampInt(group.trainingSec, 1, MAX_TIMER_SEC),
            restSec = clampInt(group.restSec, 0, MAX_TIMER_SEC),
            rounds = clampInt(group.rounds, 1, MAX_ROUNDS),
            prepSec = prep,
            useMultiPhase = group.useMultiPhase,
            segments = if (group.useMultiPhase) group.segments else emptyList(),
        )
    }

    /**
     * Both durations are at least 1 s, so a zero break becomes 1 s.
     */
    fun buildPomodoroConfig(workSec: Int = POMODORO_WORK_SEC, breakSec: Int = POMODORO_BREAK_SEC): TimerConfig.Pomodoro =
        TimerConfig.Pomodoro(
            id = "pomodoro",
            name = "Pomodoro",
            workSec = clampInt(workSec, 1, MAX_TIMER_SEC),
            breakSec = clampInt(breakSec, 1, MAX_TIMER_SEC),
        )
}
