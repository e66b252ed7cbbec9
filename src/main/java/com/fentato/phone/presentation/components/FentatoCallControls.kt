/*
 * Provides the call-screen building blocks: a key pad of circular keys in rows of three, a round
 * call button with separate enabled and disabled colours, and a labelled round action. The
 * action's plate colour comes from tint first, then active, then a neutral default. Each component
 * only reports taps through callbacks; the enabled and active state it shows is owned by the
 * caller.
 */
package com.fentato.phone.presentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fentato.phone.presentation.theme.FentatoDimens
import com.fentato.phone.presentation.theme.fentatoNumberStyle

/** Dial pad: [keys] in rows of three, each tap reports its key. */
@Composable
fun FentatoKeyPad(keys: List<String>, onKey: (String) -> Unit, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // chunked(3) turns 12 keys into 4 full rows. With 10 keys the last row holds one key,
        // centered by the column's horizontal alignment.
        keys.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                // Each key string is both the label and the value passed to onKey, so two
                // identical keys report the same string.
                row.forEach { key ->
                    Surface(
                        onClick = { onKey(key) },
                        modifier = Modifier.size(FentatoDimens.KeySize),
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Box(contentAlignment = Alignment.Center) { Text(key, style = fentatoNumberStyle) }
                    }
                }
            }
        }
    }
}

/** Big green call button. */
@Composable
fun FentatoCallButton(onClick: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    // When disabled, the surface ignores taps and switches from the tertiary colour pair to the
    // surfaceVariant pair.
    Surface(
        onClick = onClick,
        modifier = modifier.size(FentatoDimens.CallButton),
        enabled = enabled,
        shape = CircleShape,
        color = if (enabled) scheme.tertiary else scheme.surfaceVariant,
        contentColor = if (enabled) scheme.onTertiary else scheme.onSurfaceVariant,
    ) {
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Filled.Call, null)
            Text("Call", style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Round in-call control with its label below. [tint] fills the plate (hang up, accept); without
 * it the plate is neutral, or primary while [active].
 */
@Composable
fun FentatoRoundCallAction(
    icon: @Composable () -> Unit,
    label: String,
    active: Boolean,
    tint: Color = Color.Unspecified,
    size: Dp = 64.dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Surface(
            onClick = onClick,
            modifier = Modifier.size(size),
            shape = CircleShape,
            color = when {
                tint != Color.Unspecified -> tint
                active -> scheme.primary
                else -> scheme.surfaceVariant
            },
            contentColor = if (tint != Color.Unspecified || active) Color.White else scheme.onSurface,
        ) {
            Box(contentAlignment = Alignment.Center) { icon() }
        }
        Spacer(Modifier.height(8.dp))
        // The label colour stays onSurfaceVariant whether or not the action is active.
        Text(label, style = MaterialTheme.typography.labelLarge, color = scheme.onSurfaceVariant)
    }
}
