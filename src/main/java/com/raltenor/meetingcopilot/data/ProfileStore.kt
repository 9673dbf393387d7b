/*
 * Stores each Profile field under its own preferences DataStore key and rebuilds a Profile from
 * them on every emission. On read, a missing key falls back to the same default that Profile
 * declares, and a blank serverUrl also falls back to the default address. Names are saved as one
 * comma-joined string and split again with parseNames, so a name that contains a comma comes back
 * as two names. Each save writes every key in a single edit.
 */
package com.raltenor.meetingcopilot.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Saves/loads the profile to DataStore. */
class ProfileStore(private val context: Context) {
    private object Keys {
        val onboarded = booleanPreferencesKey("onboarded")
        val names = stringPreferencesKey("names")
        val level = stringPreferencesKey("level")
        val meetingLang = stringPreferencesKey("meetingLang")
        val serverUrl = stringPreferencesKey("serverUrl")
    }

    /**
     * For example, a stored names value of "Ana, Ana,Bo" is trimmed and de-duplicated to ["Ana",
     * "Bo"], and a missing key gives an empty list.
     */
    val profile: Flow<Profile> = context.dataStore.data.map { p ->
        Profile(
            onboarded = p[Keys.onboarded] ?: false,
            names = parseNames(p[Keys.names] ?: ""),
            level = p[Keys.level] ?: "B1",
            meetingLang = p[Keys.meetingLang] ?: "en",
            serverUrl = p[Keys.serverUrl]?.takeIf { it.isNotBlank() }
                ?: "wss://meet.copilot.example/live",
        )
    }

    /**
     * All five keys are written in one edit transaction, so profile emits the whole updated
     * profile rather than a half-written one.
     */
    suspend fun save(profile: Profile) {
        context.dataStore.edit {
            it[Keys.onboarded] = profile.onboarded
            it[Keys.names] = profile.names.joinToString(",")
            it[Keys.level] = profile.level
            it[Keys.meetingLang] = profile.meetingLang
            it[Keys.serverUrl] = profile.serverUrl
        }
    }
}
