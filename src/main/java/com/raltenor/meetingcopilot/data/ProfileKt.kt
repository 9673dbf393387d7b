@file:JvmName("ProfileKt")

package com.raltenor.meetingcopilot.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * One instance per process; a second DataStore on the file "profile" would throw when used.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "profile")

/** Split a comma- or newline-separated free-text list into clean, distinct names. */
fun parseNames(input: String): List<String> =
    input.split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }.distinct()
