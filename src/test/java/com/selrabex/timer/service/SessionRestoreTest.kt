package com.selrabex.timer.service

import android.app.Application
import android.os.Looper.getMainLooper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.datastore.preferences.core.PreferencesFileSerializer
import androidx.datastore.preferences.core.preferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.selrabex.timer.data.GrowPreferencesRepository
import com.selrabex.timer.engine.Presets
import com.selrabex.timer.engine.TimerConfig
import com.selrabex.timer.engine.TimerEngine
import com.selrabex.timer.engine.TimerStatus
import com.selrabex.timer.engine.WorkoutPhase
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SessionRestoreTest {
    /** Lets DataStore's IO work finish and its results land on the paused main looper. */
    private fun <T : Any> awaitValue(read: () -> T?): T {
        repeat(200) {
            shadowOf(getMainLooper()).idle()
            read()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun runningSessionIsRestoredAndCaughtUpByNewManager() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val repo = GrowPreferencesRepository(app)
        // Tabata: 20 s training, 10 s rest, 8 rounds, no prep.
        val config = Presets.buildPresetIntervalConfig("tabata", 0)
        val watch = TimerConfig.Stopwatch("stopwatch", "Stoppuhr", 5_999_990L)

        // A cold start with a running stopwatch on disk: a session started before the load lands
        // stays bound.
        val onDisk = TimerEngine(watch).apply { start() }.serialize()
        app.preferencesDataStoreFile("grow_prefs").apply { parentFile!!.mkdirs() }.outputStream().use {
            val prefs = preferencesOf(stringPreferencesKey("grow_active_timer_v1") to Json.encodeToString(onDisk))
            runBlocking { PreferencesFileSerializer.writeTo(prefs, it) }
        }
        val first = TimerSessionManager(app, repo, AndroidFeedbackManager(app))
        assertEquals(TimerStatus.RUNNING, first.start(config).status)
        val stored = awaitValue { runBlocking { repo.loadActiveTimerState() }?.takeIf { it.config == config } }
        shadowOf(getMainLooper()).idle()
        assertTrue(first.isBoundTo(config.mode, config.id))
        assertEquals(TimerStatus.RUNNING, stored.status)

        // The process was away for 45 s: the run now stands in round 2's training.
        runBlocking { repo.saveActiveTimerState(stored.copy(startedAtMs = stored.startedAtMs!! - 45_000L)) }
        val second = TimerSessionManager(app, GrowPreferencesRepository(app), AndroidFeedbackManager(app))
        val restored = awaitValue { second.activeSnapshot.value }

        assertEquals("tabata", restored.id)
        assertEquals(TimerStatus.RUNNING, restored.status)
        assertEquals(WorkoutPhase.TRAINING, restored.phase)
        assertEquals(2, restored.round)
        assertTrue(restored.displayMs in 1L..5_000L)
        assertTrue(second.isBoundTo(config.mode, config.id))
        assertEquals(TimerStatus.PAUSED, second.pause()?.status)

        // A resume is stored too. The stopwatch has no phases, so only its start, pause and
        // resume store it: after a pause and a resume, a new manager finds it running on.
        fun storedWatch(status: TimerStatus) = awaitValue {
            runBlocking { repo.loadActiveTimerState() }?.takeIf { it.config == watch && it.status == status }
        }
        second.start(watch)
        Thread.sleep(50)
        val paused = second.pause()!!
        storedWatch(TimerStatus.PAUSED)
        second.resume()
        storedWatch(TimerStatus.RUNNING)
        Thread.sleep(50)
        val third = TimerSessionManager(app, GrowPreferencesRepository(app), AndroidFeedbackManager(app))
        val resumed = awaitValue { third.activeSnapshot.value }
        assertEquals(TimerStatus.RUNNING, resumed.status)
        assertTrue(resumed.elapsedMs > paused.elapsedMs)
    }
}
