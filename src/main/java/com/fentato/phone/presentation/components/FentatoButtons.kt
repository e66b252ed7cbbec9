/*
 * Three full-width 52 dp buttons share FentatoButtonShape: a filled primary, an outlined ghost and
 * an error-tinted danger button. The ghost and danger buttons take an optional leading icon and
 * render their content through ButtonLabel; the primary shows only text. The caller's modifier
 * comes first, so fillMaxWidth and height are added after anything the caller passes.
 */
package com.fentato.phone.presentation.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.fentato.phone.presentation.theme.FentatoButtonShape

/** Filled main action, full width. */
@Composable
fun FentatoPrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // The arguments are positional: onClick, then modifier, then enabled, matching Button's
    // parameter order.
    Button(onClick, modifier.fillMaxWidth().height(52.dp), enabled, shape = FentatoButtonShape) {
        Text(text, style = MaterialTheme.typography.titleSmall)
    }
}

/** Outlined secondary action, full width. */
@Composable
fun FentatoGhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    OutlinedButton(
        onClick, modifier.fillMaxWidth().height(52.dp), enabled, shape = FentatoButtonShape,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) { ButtonLabel(text, icon) }
}

/** Destructive action (sign out), tinted with the error role. */
@Composable
fun FentatoDangerButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    val error = MaterialTheme.colorScheme.error
    // Only the container and content colours are overridden. The container is the error colour at
    // 12% alpha; text and icon use the full error colour.
    Button(
        onClick, modifier.fillMaxWidth().height(52.dp), enabled, shape = FentatoButtonShape,
        colors = ButtonDefaults.buttonColors(containerColor = error.copy(alpha = 0.12f), contentColor = error),
    ) { ButtonLabel(text, icon) }
}

@Composable
private fun ButtonLabel(text: String, icon: ImageVector?) {
    // The 18 dp icon and its 8 dp gap appear only when an icon is given. These children are
    // emitted into the button's row, so icon, gap and text line up horizontally.
    if (icon != null) {
        Icon(icon, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
    }
    Text(text, style = MaterialTheme.typography.titleSmall)
}
