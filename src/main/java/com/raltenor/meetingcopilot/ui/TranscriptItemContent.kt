/*
 * Composable item renderer that draws the utterance at a lazy-list index as a Bubble, reading from
 * the list it was built with.
 */
package com.raltenor.meetingcopilot.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.raltenor.meetingcopilot.live.Utterance

class TranscriptItemContent(private val items: List<Utterance>) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        Bubble(items[index])
    }
}
