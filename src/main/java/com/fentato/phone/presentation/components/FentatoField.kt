/*
 * Wraps OutlinedTextField in the app's single-line style. The password flag switches both masking
 * and keyboard type, and focus requests keyboard focus when the field enters composition. The text
 * is hoisted: the caller owns value and must feed onValueChange results back into it, or typing
 * shows nothing.
 */
package com.fentato.phone.presentation.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.fentato.phone.presentation.theme.FentatoFieldShape

/** Single-line outlined field; [focus] takes focus when first shown, [password] masks the input. */
@Composable
fun FentatoField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    focus: Boolean = false,
    password: Boolean = false,
    enabled: Boolean = true,
) {
    val scheme = MaterialTheme.colorScheme
    // remember keeps one requester across recompositions. The focusRequester modifier below
    // attaches it to this field.
    val focusRequester = remember { FocusRequester() }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().focusRequester(focusRequester),
        enabled = enabled,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else KeyboardType.Text),
        shape = FentatoFieldShape,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = scheme.surface,
            unfocusedContainerColor = scheme.surfaceVariant,
            focusedBorderColor = scheme.primary,
            unfocusedBorderColor = scheme.outlineVariant,
        ),
    )
    // LaunchedEffect(Unit) runs once each time this branch enters composition, after the modifier
    // is attached. If focus turns true later, or goes false and then true again, focus is
    // requested again at that point.
    if (focus) LaunchedEffect(Unit) { focusRequester.requestFocus() }
}
