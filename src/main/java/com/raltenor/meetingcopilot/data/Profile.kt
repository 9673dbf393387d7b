package com.raltenor.meetingcopilot.data

/** What we remember about the user across launches. */
data class Profile(
    val onboarded: Boolean = false,
    val names: List<String> = emptyList(),     // ways you get mentioned in meetings
    val level: String = "B1",                  // your language level
    val meetingLang: String = "en",            // base language of the meeting
    val serverUrl: String = "wss://meet.copilot.example/live",
)
