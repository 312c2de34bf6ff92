package com.selrabex.timer.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore per process; two instances on "grow_prefs" would
 * conflict.
 */
val Context.growDataStore: DataStore<Preferences> by preferencesDataStore(name = "grow_prefs")
