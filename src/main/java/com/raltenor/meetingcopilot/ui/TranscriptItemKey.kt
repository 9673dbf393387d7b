/*
 * Turns a per-utterance key function into a lookup by lazy-list index.
 */
package com.raltenor.meetingcopilot.ui

import com.raltenor.meetingcopilot.live.Utterance

class TranscriptItemKey(
    private val key: (Utterance) -> Any,
    private val items: List<Utterance>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
