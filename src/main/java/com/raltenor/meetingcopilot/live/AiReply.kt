package com.raltenor.meetingcopilot.live

/** Reply to a direct question to the AI; streams in until [done]. */
data class AiReply(val requestId: String, val text: String, val done: Boolean)
