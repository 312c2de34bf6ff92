package com.selrabex.timer.service

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.selrabex.timer.R
import com.selrabex.timer.engine.AppSettings
import com.selrabex.timer.engine.TimerEvent
import com.selrabex.timer.engine.TimerEventType

/**
 * Plays the res/raw tones and voice clips and vibrates on timer events, each only when its
 * setting is on. Built once by the app's container.
 */
class AndroidFeedbackManager(context: Context) {
    private val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(MAX_STREAMS)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .build()

    // Loaded up front: SoundPool loads asynchronously and a sample that is not ready plays nothing.
    private val soundIds: Map<Int, Int> = listOf(
        R.raw.beep_short, R.raw.tone_work, R.raw.tone_rest, R.raw.tone_round, R.raw.tone_finish,
        R.raw.voice_ready, R.raw.voice_training, R.raw.voice_rest, R.raw.voice_final, R.raw.voice_done,
    ).associateWith { soundPool.load(context, it, 1) }

    private val streamIds = mutableListOf<Int>()

    private val vibrator: Vibrator =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

    fun triggerEvents(events: List<TimerEvent>, settings: AppSettings) {
        for (event in events) {
            if (settings.soundEnabled) toneFor(event.type)?.let(::play)
            if (settings.voiceEnabled) voiceFor(event.type)?.let(::play)
        }
        // One vibration per batch: events of one sync happen at the same moment.
        if (settings.vibrationEnabled && events.isNotEmpty()) vibrate()
    }

    fun playTestBeep(settings: AppSettings) {
        if (settings.soundEnabled) play(R.raw.beep_short)
        if (settings.vibrationEnabled) vibrate()
    }

    fun stopAll() {
        streamIds.forEach(soundPool::stop)
        streamIds.clear()
        vibrator.cancel()
    }

    private fun toneFor(type: TimerEventType): Int? = when (type) {
        TimerEventType.PREP_COUNTDOWN -> R.raw.beep_short
        TimerEventType.TRAINING_STARTED -> R.raw.tone_work
        TimerEventType.REST_STARTED -> R.raw.tone_rest
        TimerEventType.ROUND_COMPLETED -> R.raw.tone_round
        TimerEventType.WORKOUT_COMPLETED -> R.raw.tone_finish
        else -> null
    }

    private fun voiceFor(type: TimerEventType): Int? = when (type) {
        TimerEventType.WORKOUT_STARTED -> R.raw.voice_ready
        TimerEventType.TRAINING_STARTED -> R.raw.voice_training
        TimerEventType.REST_STARTED -> R.raw.voice_rest
        TimerEventType.FINAL_ROUND -> R.raw.voice_final
        TimerEventType.WORKOUT_COMPLETED -> R.raw.voice_done
        else -> null
    }

    private fun play(resId: Int) {
        val streamId = soundPool.play(soundIds.getValue(resId), 1f, 1f, 1, 0, 1f)
        if (streamId != 0) streamIds += streamId
        // Older streams have already been taken over by the pool.
        if (streamIds.size > MAX_STREAMS) streamIds.removeAt(0)
    }

    private fun vibrate() {
        vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MS, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    private companion object {
        const val MAX_STREAMS = 4
        const val VIBRATION_MS = 200L
    }
}
