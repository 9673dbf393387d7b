/*
 * Fixed dark-theme colors, shared through one singleton object so every screen uses the same
 * values.
 */
package com.raltenor.meetingcopilot.ui

import androidx.compose.ui.graphics.Color

object Palette {
    /**
     * Each value uses alpha FF, so every color is fully opaque.
     */
    val bg = Color(0xFF0B0F14)
    val surface = Color(0xFF151B23)
    val line = Color(0xFF2A323D)
    val text = Color(0xFFF2F5F8)
    val dim = Color(0xFF9AA7B4)
    val accent = Color(0xFF5EEAD4)
    val onAccent = Color(0xFF06231F)
    val good = Color(0xFF4ADE80)
    val warn = Color(0xFFFBBF24)
    val bad = Color(0xFFF87171)
}
