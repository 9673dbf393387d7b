/*
 * Turns a per-utterance content-type function into an index-based lookup over one list.
 */
package com.raltenor.meetingcopilot.ui

import com.raltenor.meetingcopilot.live.Utterance

class TranscriptContentType(
    private val contentType: (Utterance) -> Any?,
    private val items: List<Utterance>,
) : (Int) -> Any? {
    /**
     * Indexes the list directly, so an out-of-range index throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
