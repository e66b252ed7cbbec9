/*
 * Renders a full-screen, centered notice for when the server cannot be reached, offering a single
 * retry action. The composable holds no state of its own. Its only interaction is the button,
 * which hands control back to the caller through onRetry, so any retry logic lives outside this
 * screen. All colors and text styles come from the current MaterialTheme, so the screen follows
 * whichever theme is active.
 */
package com.fentato.phone.presentation.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.fentato.phone.presentation.components.FentatoPrimaryButton

@Composable
fun OfflineScreen(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // The caller's modifier is applied first, then fillMaxSize and 32dp padding. Centering on both
    // axes keeps the whole group in the middle of the padded area.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The clip comes before the background, so the surfaceVariant fill is drawn as an 84dp
        // circle rather than a square.
        Box(
            modifier = Modifier
                .size(84.dp)
                .clip(CircleShape)
                .background(colors.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            // The content description is null, so accessibility services skip the icon and the
            // title text below carries the meaning.
            Icon(Icons.Filled.CloudOff, null, Modifier.size(38.dp), tint = colors.onSurfaceVariant)
        }
        Spacer(Modifier.height(20.dp))
        Text("Server unreachable", style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(
            "Your session is preserved. Check your internet connection and try again.",
            style = MaterialTheme.typography.bodyMedium,
            color = colors.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(28.dp))
        // This is the screen's only interactive element; each tap invokes onRetry directly.
        FentatoPrimaryButton("Try again", onClick = onRetry)
        Spacer(Modifier.height(14.dp))
        // This caption is static text only and does not call anything.
        Text("authSession.startup() · tokens are kept",
            style = MaterialTheme.typography.labelMedium,
            color = colors.onSurfaceVariant)
    }
}
