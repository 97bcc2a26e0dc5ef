/*
 * Adds a private Context extension holding one preferences DataStore named user_session, reachable
 * only from code in this file.
 */
package com.garvalin.attendance.core.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "user_session")
