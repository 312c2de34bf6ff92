package com.selrabex.timer.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.selrabex.timer.GrowApplication
import com.selrabex.timer.MainActivity
import com.selrabex.timer.R
import com.selrabex.timer.engine.TimeFormat
import com.selrabex.timer.engine.TimeRounding
import com.selrabex.timer.engine.TimerMode
import com.selrabex.timer.engine.TimerSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Keeps the ongoing notification of the active session while a timer runs. TimerSessionManager
 * starts it when a session runs and stops it on pause, reset and finish.
 */
class TimerForegroundService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val activeSnapshot get() = (applicationContext as GrowApplication).container.sessionManager.activeSnapshot

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_TIMER,
                getString(R.string.notification_channel_timer_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = getString(R.string.notification_channel_timer_desc) },
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ALERTS,
                getString(R.string.notification_channel_alerts_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = getString(R.string.notification_channel_alerts_desc) },
        )
        // Updated only when the shown text changes, not on every tick.
        scope.launch {
            activeSnapshot.map { it?.let(::contentOf) }.distinctUntilChanged().collect { content ->
                if (content != null) manager.notify(NOTIFICATION_ID, buildNotification(content))
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every startForegroundService call must be answered with startForeground.
        val content = activeSnapshot.value?.let(::contentOf) ?: (getString(R.string.app_name) to "")
        startForeground(NOTIFICATION_ID, buildNotification(content))
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /** Title and text: session name, then phase label and time. */
    private fun contentOf(snapshot: TimerSnapshot): Pair<String, String> {
        val rounding = if (snapshot.mode == TimerMode.COUNTUP || snapshot.mode == TimerMode.STOPWATCH) {
            TimeRounding.FLOOR
        } else {
            TimeRounding.CEIL
        }
        return snapshot.title to "${snapshot.phaseLabel} · ${TimeFormat.formatMMSS(snapshot.displayMs, rounding)}"
    }

    private fun buildNotification(content: Pair<String, String>): Notification {
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_TIMER)
            .setSmallIcon(R.drawable.grow_logo)
            .setContentTitle(content.first)
            .setContentText(content.second)
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_STOPWATCH)
            .build()
    }

    companion object {
        private const val CHANNEL_TIMER = "timer"
        private const val CHANNEL_ALERTS = "alerts"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, TimerForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, TimerForegroundService::class.java))
        }
    }
}
