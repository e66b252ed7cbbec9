/*
 * Draws a circular avatar: the caller's modifier is sized, clipped to a circle and filled, then
 * the initials are centered in white with a font size that scales with the diameter.
 */
package com.fentato.phone.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.fentato.phone.presentation.theme.FentatoDimens
import com.fentato.phone.presentation.theme.fentatoAurora

/** Round initials badge; groups get the violet plate, people the aurora gradient. Initials are drawn as given. */
@Composable
fun FentatoAvatar(
    initials: String,
    size: Dp = FentatoDimens.Avatar,
    isGroup: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Clipping comes before the background in the chain. In the other order the fill would cover
    // the whole square.
    Box(
        modifier.size(size).clip(CircleShape)
            .then(if (isGroup) Modifier.background(Color(0xFF8B5CF6)) else Modifier.background(fentatoAurora)),
        contentAlignment = Alignment.Center,
    ) {
        // The font size is 36% of the diameter, for example a 40 dp avatar gets 14.4 sp text.
        Text(initials, color = Color.White, style = MaterialTheme.typography.titleMedium.copy(fontSize = (size.value * 0.36f).sp))
    }
}
