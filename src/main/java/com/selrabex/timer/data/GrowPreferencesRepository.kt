/*
 * Persists app settings, the WRC group list and a snapshot of a running timer as JSON strings in
 * one Preferences DataStore. Reads decode each key and fall back to Presets defaults when a value
 * is absent or unreadable. Writes run inside dataStore.edit, so each one reads and replaces the
 * stored value in a single transaction. Settings and groups are passed through Presets validation
 * both on decode and before saving, while the timer snapshot is stored as given.
 */
package com.selrabex.timer.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.selrabex.timer.engine.AppSettings
import com.selrabex.timer.engine.PersistedTimerState
import com.selrabex.timer.engine.Presets
import com.selrabex.timer.engine.WRC_GROUP_COUNT
import com.selrabex.timer.engine.WrcGroup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * A top-level delegate gives one DataStore per process for this file name, so every repository
 * instance shares it.
 */
val Context.growDataStore: DataStore<Preferences> by preferencesDataStore(name = "grow_prefs")

class GrowPreferencesRepository(context: Context) {
    // Using the application context keeps the store from holding on to a short-lived context such
    // as an Activity.
    private val dataStore: DataStore<Preferences> = context.applicationContext.growDataStore

    private object Keys {
        val SETTINGS = stringPreferencesKey("grow_settings_v1")
        val WRC_GROUPS = stringPreferencesKey("grow_wrc_groups_v1")
        val ACTIVE_TIMER = stringPreferencesKey("grow_active_timer_v1")
    }

    // Stored JSON with fields the current classes lack still decodes, and default values are
    // written out explicitly.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    val settingsFlow: Flow<AppSettings> = dataStore.data.map { prefs ->
        decodeSettings(prefs[Keys.SETTINGS])
    }

    val wrcGroupsFlow: Flow<List<WrcGroup>> = dataStore.data.map { prefs ->
        decodeWrcGroups(prefs[Keys.WRC_GROUPS])
    }

    suspend fun getSettings(): AppSettings = settingsFlow.first()

    // The transform sees the currently stored settings inside the edit transaction, and its result
    // is validated before being written. The value returned is exactly what was saved.
    suspend fun updateSettings(transform: (AppSettings) -> AppSettings): AppSettings {
        var updated = Presets.DEFAULT_SETTINGS
        dataStore.edit { prefs ->
            val current = decodeSettings(prefs[Keys.SETTINGS])
            updated = Presets.validateSettings(transform(current))
            prefs[Keys.SETTINGS] = json.encodeToString(AppSettings.serializer(), updated)
        }
        return updated
    }

    suspend fun getWrcGroups(): List<WrcGroup> = wrcGroupsFlow.first()

    suspend fun getWrcGroup(index: Int): WrcGroup {
        // The decoded list always has WRC_GROUP_COUNT entries, so the clamped index below stays in
        // range.
        val groups = getWrcGroups()
        // Group indices are 1-based; clamp into the stored range.
        val safeIdx = index.coerceIn(1, WRC_GROUP_COUNT) - 1
        return groups[safeIdx]
    }

    suspend fun saveWrcGroup(group: WrcGroup): WrcGroup {
        val validated = Presets.validateWrcGroup(group, group.index)
        dataStore.edit { prefs ->
            val list = decodeWrcGroups(prefs[Keys.WRC_GROUPS]).toMutableList()
            // Only the slot for this group's 1-based index is replaced; the other groups keep
            // their decoded values.
            list[validated.index - 1] = validated
            prefs[Keys.WRC_GROUPS] = json.encodeToString(list)
        }
        return validated
    }

    suspend fun resetWrcGroup(index: Int): WrcGroup {
        return saveWrcGroup(Presets.createDefaultWrcGroup(index))
    }

    suspend fun loadActiveTimerState(): PersistedTimerState? {
        // A missing key and unparseable JSON both yield null.
        val raw = dataStore.data.first()[Keys.ACTIVE_TIMER] ?: return null
        return runCatching {
            json.decodeFromString(PersistedTimerState.serializer(), raw)
        }.getOrNull()
    }

    suspend fun saveActiveTimerState(state: PersistedTimerState) {
        dataStore.edit { prefs ->
            prefs[Keys.ACTIVE_TIMER] = json.encodeToString(PersistedTimerState.serializer(), state)
        }
    }

    suspend fun clearActiveTimerState() {
        dataStore.edit { prefs -> prefs.remove(Keys.ACTIVE_TIMER) }
    }

    private fun decodeSettings(raw: String?): AppSettings =
        if (raw.isNullOrBlank()) Presets.DEFAULT_SETTINGS
        else runCatching { Presets.validateSettings(json.decodeFromString(AppSettings.serializer(), raw)) }
            .getOrDefault(Presets.DEFAULT_SETTINGS)

    private fun decodeWrcGroups(raw: String?): List<WrcGroup> {
        // With fewer stored groups than WRC_GROUP_COUNT, the missing slots reach validateWrcGroup
        // as null, and extra entries are dropped. For example, two stored groups fill slots 1 and
        // 2, and slot 3 gets validateWrcGroup(null, 3).
        if (raw.isNullOrBlank()) return Presets.createDefaultWrcGroups()
        return runCatching {
            val parsed = json.decodeFromString<List<WrcGroup>>(raw)
            (1..WRC_GROUP_COUNT).map { i -> Presets.validateWrcGroup(parsed.getOrNull(i - 1), i) }
        }.getOrElse { Presets.createDefaultWrcGroups() }
    }
}
