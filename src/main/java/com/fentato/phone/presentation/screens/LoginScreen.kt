/*
 * Shows the sign-in form and hands its input to a LoginViewModel built from the given use case.
 * Email and password are kept in remembered local state and also passed to the view model on every
 * edit, while login receives the local copies. The view model's uiState supplies a loading flag
 * and an optional message. While loading, both fields and both buttons are disabled and the button
 * label changes. "Create account" only calls onNavigateToRegister.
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
import com.fentato.phone.domain.usecase.LoginUseCase
import com.fentato.phone.presentation.LoginViewModel
import com.fentato.phone.presentation.components.FentatoBrandMark
import com.fentato.phone.presentation.components.FentatoField
import com.fentato.phone.presentation.components.FentatoPrimaryButton
import androidx.lifecycle.viewmodel.compose.viewModel

/** Sign-in form; [loginUseCase] is the use case the screen's [LoginViewModel] is built from. */
@Composable
fun LoginScreen(
    loginUseCase: LoginUseCase,
    onNavigateToRegister: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // viewModel with an initializer creates the LoginViewModel once for the current
    // ViewModelStoreOwner and returns that same instance on later recompositions. The lambda, and
    // so loginUseCase, is read only at first creation; a different use case passed afterwards has
    // no effect.
    val vm: LoginViewModel = viewModel { LoginViewModel(loginUseCase) }
    // collectAsState recomposes this screen on every uiState emission, so loading and message
    // always reflect the view model's latest value.
    val state by vm.uiState.collectAsState()
    // remember keeps the typed text across recompositions but, unlike rememberSaveable, does not
    // restore it after the activity is recreated.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    Column(
        modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        FentatoBrandMark()
        Spacer(Modifier.height(16.dp))
        Text("Sign in", style = MaterialTheme.typography.headlineMedium)
        Text("Fentato Phone", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(24.dp))
        // Each keystroke updates the local value and notifies the view model. The field is
        // disabled while loading, so the values cannot change during a request.
        FentatoField(email, { email = it; vm.onEmailChange(it) }, "Email", enabled = !state.loading)
        Spacer(Modifier.height(12.dp))
        FentatoField(password, { password = it; vm.onPasswordChange(it) }, "Password", password = true, enabled = !state.loading)
        // The spacer and the text are added only when message is non-null, so the extra 12 dp gap
        // appears only alongside a message.
        state.message?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(20.dp))
        // login gets the locally held email and password rather than values read back from the
        // view model. The enabled flag blocks a second submit while one is loading.
        FentatoPrimaryButton(if (state.loading) "Signing in…" else "Sign in", { vm.login(email, password) }, enabled = !state.loading)
        Spacer(Modifier.height(8.dp))
        // Disabled while loading, so the user cannot leave the screen during a sign-in.
        TextButton(onClick = onNavigateToRegister, enabled = !state.loading) { Text("Create account") }
    }
}
