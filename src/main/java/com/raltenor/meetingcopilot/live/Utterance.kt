/*
 * Immutable transcript entry; translation defaults to null and isQuestion to false.
 */
package com.raltenor.meetingcopilot.live

data class Utterance(
    val id: String,
    val speaker: String,
    val text: String,
    val final: Boolean,
    val lang: String,
    val ts: Long,
    val translation: String? = null,
    val isQuestion: Boolean = false,
)
