package com.raltenor.meetingcopilot.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** Turns keepScreenOn off on the view when the Live screen leaves composition. */
class KeepScreenOnDisposable(private val view: View) :
    DisposableEffectResult {
    /**
     * Runs once when the effect leaves composition and writes false whatever the flag currently
     * holds.
     */
    override fun dispose() {
        view.keepScreenOn = false
    }
}
