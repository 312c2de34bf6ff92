/*
 * Exposes stored settings, WrcGroup lists and the running timer to the UI, taking every
 * collaborator from the GrowApplication container. Settings and groups come from the preferences
 * repository as eagerly shared state flows, while timer commands go straight to the session
 * manager, which also supplies the active snapshot and event stream. Writes run as coroutines in
 * viewModelScope, and the latest settings write is kept so a test beep can wait for it.
 */
package com.selrabex.timer.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selrabex.timer.GrowApplication
import com.selrabex.timer.engine.AppSettings
import com.selrabex.timer.engine.Presets
import com.selrabex.timer.engine.TimerConfig
import com.selrabex.timer.engine.TimerEvent
import com.selrabex.timer.engine.TimerMode
import com.selrabex.timer.engine.TimerSnapshot
import com.selrabex.timer.engine.WrcGroup
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class GrowViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the app's Application to be GrowApplication; any other type throws
     * ClassCastException when the view model is built.
     */
    private val container = (application as GrowApplication).container
    private val preferences = container.preferencesRepository
    private val sessionManager = container.sessionManager
    private val feedback = container.feedbackManager

    /**
     * Eager sharing keeps settings.value current with no collectors. Until the first emission it
     * holds Presets.DEFAULT_SETTINGS.
     */
    val settings = preferences.settingsFlow.stateIn(viewModelScope, SharingStarted.Eagerly, Presets.DEFAULT_SETTINGS)
    /**
     * Holds Presets.createDefaultWrcGroups() until the repository first emits.
     */
    val wrcGroups = preferences.wrcGroupsFlow.stateIn(viewModelScope, SharingStarted.Eagerly, Presets.createDefaultWrcGroups())
    val activeSnapshot: StateFlow<TimerSnapshot?> = sessionManager.activeSnapshot
    val timerEvents: SharedFlow<List<TimerEvent>> = sessionManager.events

    /**
     * Each timer call forwards to sessionManager and returns its snapshot; the nullable ones pass
     * through whatever null the manager returns.
     */
    fun bindTimer(config: TimerConfig): TimerSnapshot = sessionManager.bindConfig(config)
    fun switchTimer(config: TimerConfig): TimerSnapshot = sessionManager.switchConfig(config)
    fun isBoundTo(mode: TimerMode, id: String) = sessionManager.isBoundTo(mode, id)
    fun startTimer(config: TimerConfig): TimerSnapshot = sessionManager.start(config)
    fun pauseTimer(): TimerSnapshot? = sessionManager.pause()
    fun resumeTimer(): TimerSnapshot? = sessionManager.resume()
    fun resetTimer(): TimerSnapshot? = sessionManager.reset()
    fun resetCurrentSession(config: TimerConfig): TimerSnapshot = sessionManager.resetCurrentSession(config)
    fun skipSession(config: TimerConfig): TimerSnapshot? = sessionManager.skipSession(config)
    fun syncNow(): TimerSnapshot? = sessionManager.syncNow()

    /**
     * Only the newest job is kept; assigning a new one does not cancel the previous one.
     */
    private var lastSettingsUpdate: Job? = null

    fun updateSettings(transform: (AppSettings) -> AppSettings) {
        lastSettingsUpdate = viewModelScope.launch { preferences.updateSettings(transform) }
    }

    /** Waits for the last settings update, so the beep follows the settings as just stored. */
    fun playTestBeep() {
        viewModelScope.launch { lastSettingsUpdate?.join(); feedback.playTestBeep(preferences.getSettings()) }
    }
    /**
     * onSaved runs only after the save returns, and is skipped if viewModelScope is cancelled
     * first.
     */
    fun saveWrcGroup(group: WrcGroup, onSaved: () -> Unit = {}) {
        viewModelScope.launch { preferences.saveWrcGroup(group); onSaved() }
    }
    fun resetWrcGroup(index: Int, onReset: (WrcGroup) -> Unit = {}) {
        // onReset receives the group the repository returns for that index.
        viewModelScope.launch { val group = preferences.resetWrcGroup(index); onReset(group) }
    }
}
