/*
 * End-of-meeting report; reduce fills it from a "report" message.
 */
package com.raltenor.meetingcopilot.live

data class Report(
    val summary: String,
    val decisions: List<String>,
    val actions: List<String>,
    /** Q&A 코칭 */
    val feedback: List<Feedback>,
)
