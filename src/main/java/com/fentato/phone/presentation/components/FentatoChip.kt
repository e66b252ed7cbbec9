/*
 * Draws a pill tag whose colouring all comes from one tone colour: the background is that colour
 * at 14% alpha, while the dot and text use it at full strength.
 */
package com.fentato.phone.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fentato.phone.presentation.theme.FentatoChipShape
import com.fentato.phone.presentation.theme.fentatoWarn

/** Pill label tinted by [tone]; [dot] adds a status dot before the text. */
@Composable
fun FentatoChip(text: String, tone: FentatoChipTone, dot: Boolean = true, modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    // This is an exhaustive when with no else branch, so adding a new FentatoChipTone value forces
    // a new case here.
    val color = when (tone) {
        FentatoChipTone.Ok -> scheme.tertiary
        FentatoChipTone.Off -> scheme.onSurfaceVariant
        FentatoChipTone.Warn -> scheme.fentatoWarn
        FentatoChipTone.Err -> scheme.error
        FentatoChipTone.Accent -> scheme.primary
        FentatoChipTone.Violet -> Color(0xFF8B5CF6)
    }
    // The order is clip, then background, then padding. The tint fills only the pill shape, and
    // the padding sits inside it.
    Row(
        modifier.clip(FentatoChipShape).background(color.copy(alpha = 0.14f)).padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot is 6 dp with a 6 dp gap before the text. With dot false the text starts right at
        // the padding.
        if (dot) {
            Box(Modifier.size(6.dp).clip(CircleShape).background(color))
            Spacer(Modifier.width(6.dp))
        }
        Text(text, color = color, style = MaterialTheme.typography.labelMedium, maxLines = 1)
    }
}
