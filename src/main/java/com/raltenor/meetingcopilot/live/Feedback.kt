package com.raltenor.meetingcopilot.live

/** One line of report coaching: what I said, a better way, and why. */
data class Feedback(val said: String, val better: String, val why: String)
