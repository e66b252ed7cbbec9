/*
 * Provides shared card-screen pieces: a bordered card container, a label/value row, a section
 * title and a centered empty state. They take colours and shapes only from MaterialTheme, so they
 * follow whatever theme wraps them. None of them keeps state.
 */
package com.fentato.phone.presentation.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.fentato.phone.presentation.theme.fentatoMonoSmall

/** Surface card with the large shape and a hairline border. */
@Composable
fun FentatoCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The content goes straight into Surface, which stacks its children rather than laying them
    // out in a column. Callers needing vertical layout wrap their content in a Column.
    Surface(
        modifier,
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        content = content,
    )
}

/** One label / value line; [mono] sets the value in the monospaced style. */
@Composable
fun FentatoKeyValue(key: String, value: String, mono: Boolean = false, modifier: Modifier = Modifier) {
    // The key gets weight(1f) and takes the leftover width, which pushes the value to the right
    // end at its natural width.
    Row(modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(key, Modifier.weight(1f), MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // The value is limited to one line with the default overflow, so a long value is cut off
        // rather than wrapped.
        Text(value, style = if (mono) fentatoMonoSmall else MaterialTheme.typography.bodyMedium, maxLines = 1)
    }
}

@Composable
fun FentatoSectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, style = MaterialTheme.typography.titleMedium)
}

/** Centered empty state: an icon plate and two lines. */
@Composable
fun FentatoEmpty(icon: ImageVector, line1: String, line2: String, modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    Column(modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // A 64 dp circle holds a 28 dp icon, which leaves 18 dp of plate on each side.
        Box(Modifier.size(64.dp).clip(CircleShape).background(scheme.surfaceVariant), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(28.dp), tint = scheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(14.dp))
        // Both lines are centered, which shows only when a line wraps or is narrower than the
        // column.
        Text(line1, style = MaterialTheme.typography.titleSmall, textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        Text(line2, style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}
