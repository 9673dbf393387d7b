package com.raltenor.meetingcopilot.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** What we remember about the user across launches. */
data class Profile(
    val onboarded: Boolean = false,
    val names: List<String> = emptyList(),     // ways you get mentioned in meetings
    val level: String = "B1",                  // your language level
    val meetingLang: String = "en",            // base language of the meeting
    val serverUrl: String = "wss://meet.copilot.example/live",
)

/**
 * One instance per process; a second DataStore on the file "profile" would throw when used.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "profile")

/** Split a comma- or newline-separated free-text list into clean, distinct names. */
fun parseNames(input: String): List<String> =
    input.split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }.distinct()
