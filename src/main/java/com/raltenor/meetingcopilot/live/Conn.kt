package com.raltenor.meetingcopilot.live

/** Connection state of the live session, as the screens and the capture service read it. */
enum class Conn { Idle, Connecting, Live, Reconnecting, Paused, Ending, Ended, Failed }
