package com.selrabex.timer

import android.app.Application
import android.content.Context
import com.selrabex.timer.data.GrowPreferencesRepository
import com.selrabex.timer.service.AndroidFeedbackManager
import com.selrabex.timer.service.TimerSessionManager

class GrowApplication : Application() {
    /** Built once, on first use, and shared by every screen and the timer service. */
    val container by lazy { AppContainer(this) }
}

class AppContainer(context: Context) {
    val preferencesRepository = GrowPreferencesRepository(context)
    val feedbackManager = AndroidFeedbackManager(context)
    val sessionManager = TimerSessionManager(context, preferencesRepository, feedbackManager)
}
