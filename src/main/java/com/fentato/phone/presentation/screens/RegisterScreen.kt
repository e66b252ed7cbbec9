/*
 * Shows the account-creation form: three fields in remembered local state, a RegisterViewModel
 * built from registerUseCase, and a button that passes all three values to register. Unlike
 * sign-in, an edit only tells the view model that some field changed and does not send the text.
 * The values reach the view model only through register. uiState's loading flag disables every
 * field and both buttons and swaps the button label. Its error appears in the error colour.
 * deviceName is only displayed.
 */
package com.fentato.phone.presentation.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fentato.phone.domain.usecase.RegisterUserUseCase
import com.fentato.phone.presentation.RegisterViewModel
import com.fentato.phone.presentation.components.FentatoField
import com.fentato.phone.presentation.components.FentatoPrimaryButton
import androidx.lifecycle.viewmodel.compose.viewModel

/** Account creation; [registerUseCase] is the use case the screen's [RegisterViewModel] is built from. */
@Composable
fun RegisterScreen(
    registerUseCase: RegisterUserUseCase,
    onBack: () -> Unit,
    deviceName: String,
    modifier: Modifier = Modifier,
) {
    // The initializer runs only when this owner has no RegisterViewModel yet, so registerUseCase
    // is read once and later changes to it are ignored.
    val vm: RegisterViewModel = viewModel { RegisterViewModel(registerUseCase) }
    val state by vm.uiState.collectAsState()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // confirm stays in this composable and is only handed to register, which is where it is
    // compared with the password.
    var confirm by remember { mutableStateOf("") }

    Column(
        modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Create account", style = MaterialTheme.typography.headlineMedium)
        Text("This device: $deviceName", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(24.dp))
        // onFieldChange receives no text, so the view model learns only that an edit happened, not
        // what was typed.
        FentatoField(email, { email = it; vm.onFieldChange() }, "Email", enabled = !state.loading)
        Spacer(Modifier.height(12.dp))
        FentatoField(password, { password = it; vm.onFieldChange() }, "Password", password = true, enabled = !state.loading)
        Spacer(Modifier.height(12.dp))
        FentatoField(confirm, { confirm = it; vm.onFieldChange() }, "Confirm password", password = true, enabled = !state.loading)
        // The gap and the message are added only when error is non-null.
        state.error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(20.dp))
        // The arguments are positional strings, so the order email, password, confirm must match
        // register's parameters.
        FentatoPrimaryButton(if (state.loading) "Creating account…" else "Create account", { vm.register(email, password, confirm) }, enabled = !state.loading)
        Spacer(Modifier.height(8.dp))
        // Disabled while loading, so the user cannot go back during a registration.
        TextButton(onClick = onBack, enabled = !state.loading) { Text("Back to sign in") }
    }
}
