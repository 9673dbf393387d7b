package com.raltenor.meetingcopilot.live

/** Suggested answer to a line; streams in until [done]. */
data class Answer(
    val answerId: String,
    val utteranceId: String,
    val intent: String,
    val length: String,
    val keywords: List<String>,
    val text: String,
    /** 답변의 한국어 뜻 */
    val textKo: String,
    val done: Boolean,
)
