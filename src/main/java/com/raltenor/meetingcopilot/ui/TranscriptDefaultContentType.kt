package com.raltenor.meetingcopilot.ui

/** Default content type for transcript items: none. */
object TranscriptDefaultContentType : (Any?) -> Any? {
    /**
     * A null content type puts every transcript item in one shared reuse pool.
     */
    override fun invoke(item: Any?): Any? = null
}
