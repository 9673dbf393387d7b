/*
 * Sets up a dark Material 3 theme and a few styled building blocks for screens. AppTheme maps
 * Palette colors onto the color scheme slots, so stock Material components inside its content pick
 * them up. The two buttons set their colors straight from Palette, so they keep their look even
 * outside AppTheme. Callers own all click handling and any selection state.
 */
package com.raltenor.meetingcopilot.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Both surface and surfaceVariant get Palette.surface, while onSurfaceVariant gets
    // Palette.dim, so text on variant surfaces reads dimmer than onSurface text.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Palette.accent,
            onPrimary = Palette.onAccent,
            background = Palette.bg,
            onBackground = Palette.text,
            surface = Palette.surface,
            onSurface = Palette.text,
            surfaceVariant = Palette.surface,
            onSurfaceVariant = Palette.dim,
            error = Palette.bad,
            outline = Palette.line,
        ),
        content = content,
    )
}

@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // Only container and content colors are overridden, so the disabled look when enabled is false
    // comes from ButtonDefaults. The 56dp minimum applies after the caller's modifier.
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Palette.accent, contentColor = Palette.onAccent),
        modifier = modifier.defaultMinSize(minHeight = 56.dp),
    ) { Text(text, fontWeight = FontWeight.SemiBold, fontSize = 17.sp) }
}

@Composable
fun QuietButton(
    text: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    minHeight: Int = 48,
    onClick: () -> Unit,
) {
    // The selected flag changes four things: the border goes from 1dp to 2dp, the border and label
    // turn accent, and the fill becomes accent at 12% alpha instead of transparent. For example,
    // minHeight 48 becomes 48.dp. Labels are cut to one line.
    OutlinedButton(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) Palette.accent else Palette.line),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (selected) Palette.accent.copy(alpha = 0.12f) else Color.Transparent,
            contentColor = if (selected) Palette.accent else Palette.text,
        ),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
        modifier = modifier.defaultMinSize(minHeight = minHeight.dp),
    ) { Text(text, fontSize = 15.sp, maxLines = 1) }
}

/** A vertical gap of [dp] dp. */
@Composable
fun Gap(dp: Int) = Spacer(Modifier.height(dp.dp))
