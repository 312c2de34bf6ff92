/*
 * Robolectric tests check three things: that a running timer's events reach the sound, voice and
 * vibration cues; that each setting switches its own cue; and that a foreground service with an
 * ongoing notification lives only while a timer runs. Every test drives the shared application
 * container's session manager. Results are read through Robolectric shadows: the SoundPool taken
 * by reflection from the feedback manager, the vibrator, and the application's queues of started
 * and stopped services. The engine runs on real wall-clock time, so runUntilFinished sleeps and
 * advances the paused main looper until the active snapshot reads FINISHED.
 */
package com.selrabex.timer.service

import android.app.Notification
import android.app.NotificationManager
import android.media.SoundPool
import android.os.Looper
import android.os.Vibrator
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selrabex.timer.GrowApplication
import com.selrabex.timer.MainActivity
import com.selrabex.timer.R
import com.selrabex.timer.engine.AppSettings
import com.selrabex.timer.engine.TimerConfig
import com.selrabex.timer.engine.TimerEvent
import com.selrabex.timer.engine.TimerEventType
import com.selrabex.timer.engine.TimerStatus
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator

@RunWith(AndroidJUnit4::class)
class FeedbackAndNotificationTest {
    /**
     * Typed as GrowApplication so the tests reach its container, the same session manager and
     * feedback manager the app itself uses.
     */
    private val app = ApplicationProvider.getApplicationContext<GrowApplication>()
    /**
     * A getter, so each use fetches the vibrator shadow again, after ShadowVibrator.reset has
     * cleared its recorded state.
     */
    private val vibrator get() = shadowOf(app.getSystemService(Vibrator::class.java))

    /**
     * Reads the manager's private soundPool field by reflection and wraps it in its shadow, which
     * records every play by resource id; a rename of that field fails only at run time.
     */
    private fun playedSounds(feedback: AndroidFeedbackManager) = shadowOf(
        AndroidFeedbackManager::class.java.getDeclaredField("soundPool")
            .apply { isAccessible = true }.get(feedback) as SoundPool,
    )

    // The engine's clock follows the real wall clock, so the session is run in real time.
    private fun runUntilFinished() = repeat(200) {
        // Because repeat is inline, this return leaves runUntilFinished itself. After 200 rounds
        // without FINISHED it falls through silently, and the caller's asserts then fail.
        if (app.container.sessionManager.activeSnapshot.value?.status == TimerStatus.FINISHED) return
        // Real sleep lets the wall clock the engine reads move forward.
        Thread.sleep(50)
        // Runs the main-looper tasks due within the next 150 ms of virtual time, so the session's
        // ticker can post its events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
    }

    // Job 11: a whole interval workout with every cue switched on (the default settings).
    @Test
    fun intervalTimerEventsReachSoundVoiceAndVibration() {
        val container = app.container
        // Prep, training and rest of 1 s each over 2 rounds, so the run passes every phase, the
        // last round and the finish within a few seconds.
        container.sessionManager.start(TimerConfig.Interval("fb", "Feedback", trainingSec = 1, restSec = 1, rounds = 2, prepSec = 1))
        runUntilFinished()

        val sounds = playedSounds(container.feedbackManager)
        // Each listed sound must have played at least once; the entry name is the failure message,
        // so a failure names the missing resource.
        listOf(
            R.raw.beep_short, R.raw.tone_work, R.raw.tone_rest, R.raw.tone_round, R.raw.tone_finish,
            R.raw.voice_ready, R.raw.voice_training, R.raw.voice_rest, R.raw.voice_final, R.raw.voice_done,
        ).forEach { assertTrue(app.resources.getResourceEntryName(it), sounds.wasResourcePlayed(it)) }
        // The shadow records the length of the last vibration, which must be 200 ms.
        assertEquals(200L, vibrator.milliseconds)
    }

    @Test
    fun cuesAndTestBeepFollowEachSetting() {
        val feedback = app.container.feedbackManager
        val sounds = playedSounds(feedback)
        // A single REST_STARTED event at time 0, passed straight to the feedback manager with no
        // session running.
        val rest = listOf(TimerEvent(TimerEventType.REST_STARTED, 0L))

        // Only voice is on, so voice_rest plays while tone_rest and the vibrator stay silent.
        feedback.triggerEvents(rest, AppSettings(soundEnabled = false, voiceEnabled = true, vibrationEnabled = false))
        assertFalse(sounds.wasResourcePlayed(R.raw.tone_rest))
        assertTrue(sounds.wasResourcePlayed(R.raw.voice_rest))
        assertFalse(vibrator.isVibrating)

        feedback.triggerEvents(rest, AppSettings(soundEnabled = true, voiceEnabled = false, vibrationEnabled = true))
        assertTrue(sounds.wasResourcePlayed(R.raw.tone_rest))
        // The shadow's playback log is cumulative, so a count still at 1 shows voice_rest was
        // skipped this time.
        assertEquals(1, sounds.getResourcePlaybacks(R.raw.voice_rest).size)
        assertTrue(vibrator.isVibrating)
        feedback.stopAll()
        // stopAll cancels the vibration started above.
        assertTrue(vibrator.isCancelled)

        // Clears the vibrator shadow so the next isVibrating reflects only the test beep.
        ShadowVibrator.reset()
        // The test beep honours the sound and vibration flags separately: here it only vibrates.
        feedback.playTestBeep(AppSettings(soundEnabled = false, vibrationEnabled = true))
        assertFalse(sounds.wasResourcePlayed(R.raw.beep_short))
        assertTrue(vibrator.isVibrating)

        ShadowVibrator.reset()
        feedback.playTestBeep(AppSettings(soundEnabled = true, vibrationEnabled = false))
        assertTrue(sounds.wasResourcePlayed(R.raw.beep_short))
        assertFalse(vibrator.isVibrating)
    }

    // Job 12: the service is started with the timer and stopped on pause, reset and finish.
    @Test
    fun ongoingNotificationWhileTimerRuns() {
        val sessions = app.container.sessionManager
        val services = shadowOf(app)
        val serviceName = TimerForegroundService::class.java.name
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        sessions.start(TimerConfig.CountDown(id = "fg", name = "Focus", durationSec = 1))
        // Pops the first recorded start intent; Robolectric records it but does not run the
        // service.
        val started = services.nextStartedService
        assertEquals(serviceName, started.component?.className)
        // The service is built by hand with that intent, and onStartCommand is run with flags 0
        // and start id 1, so it posts its notification.
        val service = Robolectric.buildService(TimerForegroundService::class.java, started).create().startCommand(0, 1)
        // single() fails unless exactly one notification is showing.
        val shown = notifications.allNotifications.single()
        assertEquals("Focus", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component?.className)
        // Two notification channels must exist by the time the service has started.
        assertEquals(2, notifications.notificationChannels.size)

        sessions.pause()
        // A pause only requests a stop, so the service is destroyed by hand before its
        // notification is checked.
        assertEquals(serviceName, services.nextStoppedService.component?.className)
        service.destroy()
        assertTrue(notifications.allNotifications.isEmpty())

        sessions.resume()
        assertEquals(serviceName, services.nextStartedService.component?.className)
        sessions.reset()
        assertEquals(serviceName, services.nextStoppedService.component?.className)

        // A fresh 1 s countdown, run until it finishes, must end in a stop request of its own.
        sessions.start(TimerConfig.CountDown(id = "fg", name = "Focus", durationSec = 1))
        assertEquals(serviceName, services.nextStartedService.component?.className)
        runUntilFinished()
        assertEquals(TimerStatus.FINISHED, sessions.activeSnapshot.value?.status)
        assertEquals(serviceName, services.nextStoppedService.component?.className)
    }
}
