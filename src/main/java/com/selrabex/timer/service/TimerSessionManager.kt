/*
 * Keeps one TimerEngine at a time and drives it from caller actions, a repeating ticker coroutine,
 * and a restore from stored state started at construction. Each change publishes a snapshot to
 * activeSnapshot. Sync results that carry events also go to feedback, to the events flow and to
 * storage. A running session starts the ticker and the foreground service, while pause, reset,
 * switch and finish stop them. Stored state is saved on pause, resume and events, and cleared on
 * reset, switch, a non-running skip and finish.
 */
package com.selrabex.timer.service

import android.content.Context
import android.os.SystemClock
import com.selrabex.timer.data.GrowPreferencesRepository
import com.selrabex.timer.engine.AppSettings
import com.selrabex.timer.engine.Clock
import com.selrabex.timer.engine.Presets
import com.selrabex.timer.engine.TimerConfig
import com.selrabex.timer.engine.TimerEngine
import com.selrabex.timer.engine.TimerEvent
import com.selrabex.timer.engine.TimerMode
import com.selrabex.timer.engine.TimerSnapshot
import com.selrabex.timer.engine.TimerStatus
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TimerSessionManager(
    private val appContext: Context,
    private val preferences: GrowPreferencesRepository,
    val feedback: AndroidFeedbackManager,
) {
    /**
     * SupervisorJob keeps one failing child, such as a storage write, from cancelling the settings
     * collector or the ticker; Main.immediate runs a launch at once when the caller is already on
     * the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var engine: TimerEngine? = null
    private var tickerJob: Job? = null
    private var currentSettings: AppSettings = Presets.DEFAULT_SETTINGS
    /**
     * Baselines for monotonicWallClock, rewritten on every read so each floor is measured from the
     * previous reading.
     */
    private var lastObservedWallMs: Long = System.currentTimeMillis()
    private var lastObservedElapsedRealtime: Long = SystemClock.elapsedRealtime()

    // Wall clock that never falls more than 5 s behind the elapsed-realtime progression,
    // so backward clock changes do not rewind running timers.
    private val monotonicWallClock = Clock {
        val currentWall = System.currentTimeMillis()
        // Clamped at zero so the floor never drops below the last returned value.
        val elapsedRealtimeDiff = max(0L, SystemClock.elapsedRealtime() - lastObservedElapsedRealtime)
        val expectedWallFloor = lastObservedWallMs + elapsedRealtimeDiff
        // Worked case: last value 1,000,000 and 10,000 ms elapsed gives a floor of 1,010,000; a
        // reading of 1,003,000 (7 s short) returns the floor, 1,006,000 (4 s short) is used as is,
        // and forward jumps always pass through.
        val monotonicWall = if (currentWall < expectedWallFloor - 5_000L) {
            expectedWallFloor
        } else {
            currentWall
        }
        lastObservedWallMs = monotonicWall
        lastObservedElapsedRealtime = SystemClock.elapsedRealtime()
        monotonicWall
    }

    private val _activeSnapshot = MutableStateFlow<TimerSnapshot?>(null)
    val activeSnapshot: StateFlow<TimerSnapshot?> = _activeSnapshot.asStateFlow()
    /**
     * The extra buffer lets tryEmit succeed without suspending while collectors lag; once 16
     * batches are waiting, tryEmit fails and that batch is not delivered.
     */
    private val _events = MutableSharedFlow<List<TimerEvent>>(extraBufferCapacity = 16)
    val events: SharedFlow<List<TimerEvent>> = _events.asSharedFlow()

    init {
        scope.launch {
            // Cached so handlePostSync can pass settings synchronously; until the first emission,
            // feedback uses Presets.DEFAULT_SETTINGS.
            preferences.settingsFlow.collect { currentSettings = it }
        }
        scope.launch {
            restorePersistedSessionIfAny()
        }
    }

    private suspend fun restorePersistedSessionIfAny() {
        val persisted = preferences.loadActiveTimerState() ?: return
        // A session bound while the load ran is the user's; the stored one does not replace it.
        if (engine != null) return
        // Only RUNNING or PAUSED sessions are restored; any other stored status is left in place.
        if (persisted.status != TimerStatus.RUNNING && persisted.status != TimerStatus.PAUSED) return
        val restored = TimerEngine.restore(persisted, monotonicWallClock)
        // Syncing at once applies the time that passed while nothing was ticking; a session that
        // ran out meanwhile is dropped and its stored state cleared.
        val synced = restored.sync()
        if (synced.snapshot.status == TimerStatus.FINISHED) {
            preferences.clearActiveTimerState()
            return
        }
        engine = restored
        _activeSnapshot.value = synced.snapshot
        if (synced.snapshot.status == TimerStatus.RUNNING) {
            ensureTicker()
            TimerForegroundService.start(appContext)
        }
    }

    /**
     * Three cases: the same mode and id with a live session returns the synced live snapshot; a
     * different live session gets a throwaway preview; otherwise the engine is replaced and
     * published.
     */
    fun bindConfig(config: TimerConfig): TimerSnapshot {
        val currentEngine = engine
        if (currentEngine != null) {
            val currentConfig = currentEngine.config
            val currentSnapshot = currentEngine.getSnapshot()
            if (
                currentConfig.mode == config.mode &&
                currentConfig.id == config.id &&
                (
                    currentSnapshot.status == TimerStatus.RUNNING ||
                        currentSnapshot.status == TimerStatus.PAUSED
                    )
            ) {
                return syncNow() ?: currentSnapshot
            }
        }

        // Another session is in progress: return a preview without replacing it.
        val boundSnapshot = currentEngine?.getSnapshot()
        if (boundSnapshot != null && boundSnapshot.status != TimerStatus.IDLE && boundSnapshot.status != TimerStatus.FINISHED) {
            // This preview engine is neither stored nor published, so the running session and its
            // ticker are untouched.
            return TimerEngine(config, monotonicWallClock).getSnapshot()
        }

        stopTicker()
        engine = TimerEngine(config, monotonicWallClock)
        return engine!!.getSnapshot().also { _activeSnapshot.value = it }
    }

    /**
     * Unlike bindConfig, this replaces the engine whatever its state and clears stored state.
     */
    fun switchConfig(config: TimerConfig): TimerSnapshot {
        stopTicker()
        feedback.stopAll()
        TimerForegroundService.stop(appContext)
        engine = TimerEngine(config, monotonicWallClock)
        return engine!!.getSnapshot().also {
            _activeSnapshot.value = it
            scope.launch { preferences.clearActiveTimerState() }
        }
    }

    fun isBoundTo(mode: TimerMode, id: String): Boolean {
        val currentConfig = engine?.config ?: return false
        return currentConfig.mode == mode && currentConfig.id == id
    }

    fun start(config: TimerConfig): TimerSnapshot {
        if (!isBoundTo(config.mode, config.id)) {
            switchConfig(config)
        }
        // switchConfig has just set engine when the binding differed, so the fallback only covers
        // a null engine.
        val currentEngine = engine ?: TimerEngine(config, monotonicWallClock).also { engine = it }
        val result = currentEngine.start()
        handlePostSync(result.snapshot, result.events)
        if (result.snapshot.status == TimerStatus.RUNNING) {
            ensureTicker()
            TimerForegroundService.start(appContext)
        }
        return result.snapshot
    }

    fun pause(): TimerSnapshot? {
        val currentEngine = engine ?: return null
        val snapshot = currentEngine.pause()
        stopTicker()
        TimerForegroundService.stop(appContext)
        _activeSnapshot.value = snapshot
        // Saving the paused state lets restorePersistedSessionIfAny bring back a paused session.
        persist(currentEngine)
        return snapshot
    }

    fun resume(): TimerSnapshot? {
        val currentEngine = engine ?: return null
        val result = currentEngine.resume()
        handlePostSync(result.snapshot, result.events)
        if (result.snapshot.status == TimerStatus.RUNNING) {
            // Resume persists too, so the stored state is no longer the paused one.
            persist(currentEngine)
            ensureTicker()
            TimerForegroundService.start(appContext)
        }
        return result.snapshot
    }

    fun reset(): TimerSnapshot? {
        val currentEngine = engine ?: return null
        stopTicker()
        feedback.stopAll()
        TimerForegroundService.stop(appContext)
        // The engine and its config are kept; only its progress is reset.
        return currentEngine.reset().also {
            _activeSnapshot.value = it
            scope.launch { preferences.clearActiveTimerState() }
        }
    }

    fun resetCurrentSession(config: TimerConfig): TimerSnapshot {
        if (!isBoundTo(config.mode, config.id)) {
            return switchConfig(config)
        }
        val currentEngine = engine ?: return switchConfig(config)
        stopTicker()
        feedback.stopAll()
        TimerForegroundService.stop(appContext)
        return currentEngine.resetCurrentSession().also {
            _activeSnapshot.value = it
            scope.launch { preferences.clearActiveTimerState() }
        }
    }

    /**
     * A skip that leaves the engine RUNNING continues like start; any other status is torn down
     * like reset.
     */
    fun skipSession(config: TimerConfig): TimerSnapshot {
        if (!isBoundTo(config.mode, config.id)) {
            switchConfig(config)
        }
        val currentEngine = engine ?: TimerEngine(config, monotonicWallClock).also { engine = it }
        val result = currentEngine.skipSession()
        if (result.snapshot.status == TimerStatus.RUNNING) {
            handlePostSync(result.snapshot, result.events)
            ensureTicker()
            TimerForegroundService.start(appContext)
        } else {
            stopTicker()
            feedback.stopAll()
            TimerForegroundService.stop(appContext)
            _activeSnapshot.value = result.snapshot
            scope.launch { preferences.clearActiveTimerState() }
        }
        return result.snapshot
    }

    fun syncNow(): TimerSnapshot? {
        val currentEngine = engine ?: return null
        val result = currentEngine.sync()
        handlePostSync(result.snapshot, result.events)
        return result.snapshot
    }

    /**
     * Storage is written only when events occur, so ordinary ticks do not write; FINISHED also
     * stops the ticker and the service, even when called from inside the ticker itself.
     */
    private fun handlePostSync(snapshot: TimerSnapshot, events: List<TimerEvent>) {
        _activeSnapshot.value = snapshot
        if (events.isNotEmpty()) {
            feedback.triggerEvents(events, currentSettings)
            _events.tryEmit(events)
            engine?.let(::persist)
        }
        if (snapshot.status == TimerStatus.FINISHED) {
            stopTicker()
            TimerForegroundService.stop(appContext)
            scope.launch { preferences.clearActiveTimerState() }
        }
    }

    private fun ensureTicker() {
        // Prevents a second loop when start, resume or skip is called while one is already
        // ticking.
        if (tickerJob?.isActive == true) return
        tickerJob = scope.launch {
            while (isActive) {
                val currentEngine = engine ?: break
                if (currentEngine.status != TimerStatus.RUNNING) break
                // About 30 updates per second for the stopwatch, which shows finer time; other
                // modes refresh roughly eight times per second.
                val delayMs = if (currentEngine.config.mode == TimerMode.STOPWATCH) 33L else 120L
                // Syncing before the delay makes the first update immediate; the loop ends as soon
                // as the engine is gone or not RUNNING.
                val result = currentEngine.sync()
                handlePostSync(result.snapshot, result.events)
                if (result.snapshot.status != TimerStatus.RUNNING) break
                delay(delayMs)
            }
        }
    }

    private fun stopTicker() {
        // Clearing the field lets the next ensureTicker call start a fresh loop.
        tickerJob?.cancel()
        tickerJob = null
    }

    private fun persist(currentEngine: TimerEngine) {
        // The state is serialized synchronously, so the write saves the engine as it was at this
        // call, even if it changes before the launched save runs.
        val state = currentEngine.serialize()
        scope.launch {
            preferences.saveActiveTimerState(state)
        }
    }
}
