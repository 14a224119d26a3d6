/*
 * Renders one authentication step from AuthUiState and forwards every action to AccountViewModel;
 * the screen itself holds only the text being typed. The step chooses the title and detail, which
 * input fields appear, what the main button calls and which links lead to other steps. The inputs
 * reset whenever the step changes, and the button and links are disabled while state.busy is true.
 */
package com.example.callblocker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.example.callblocker.R

/** Sign in, sign up, email verification and password reset, one [AuthStep] at a time. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthScreen(state: AuthUiState, viewModel: AccountViewModel, onClose: () -> Unit) {
    // Keyed on the step, so these values start over on every step change: email is seeded from
    // state.email, while password and code start empty. Example: going from sign-up to verify and
    // back clears the password typed earlier.
    var email by rememberSaveable(state.step) { mutableStateOf(state.email) }
    var password by rememberSaveable(state.step) { mutableStateOf("") }
    var code by rememberSaveable(state.step) { mutableStateOf("") }
    val (title, detail) = when (state.step) {
        AuthStep.SIGN_IN -> R.string.auth_sign_in_title to R.string.auth_sign_in_detail
        AuthStep.SIGN_UP -> R.string.auth_sign_up_title to R.string.auth_sign_up_detail
        // Verify and reset-confirm have no detail text, so detail is null for those steps.
        AuthStep.VERIFY -> R.string.auth_verify_title to null
        AuthStep.RESET_REQUEST -> R.string.auth_reset_title to R.string.auth_reset_detail
        AuthStep.RESET_CONFIRM -> R.string.auth_reset_confirm_title to null
    }
    // Links to the other steps, as the strings name them.
    val links: List<Pair<Int, () -> Unit>> = when (state.step) {
        // Each link pairs a label resource with its action. Only the resend-code link calls the
        // view model without changing the step.
        AuthStep.SIGN_IN -> listOf(
            R.string.action_forgot_password to { viewModel.goTo(AuthStep.RESET_REQUEST) },
            R.string.action_no_account to { viewModel.goTo(AuthStep.SIGN_UP) },
        )
        AuthStep.SIGN_UP -> listOf(R.string.action_have_account to { viewModel.goTo(AuthStep.SIGN_IN) })
        AuthStep.VERIFY -> listOf(
            R.string.action_resend_code to viewModel::resendCode,
            R.string.action_different_email to { viewModel.goTo(AuthStep.SIGN_UP) },
        )
        AuthStep.RESET_REQUEST, AuthStep.RESET_CONFIRM ->
            listOf(R.string.action_back_to_sign_in to { viewModel.goTo(AuthStep.SIGN_IN) })
    }
    // The close button is the only content in the top bar. The column scrolls and is lifted above
    // the keyboard by imePadding.
    Scaffold(
        topBar = { TopAppBar(title = {}, navigationIcon = { AuthCloseButton(onClose)() }) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(title), style = MaterialTheme.typography.headlineSmall)
            detail?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // state.info is shown here in the primary colour; state.error appears further down in
            // the error colour.
            state.info?.let { Text(it.asString(), color = MaterialTheme.colorScheme.primary) }
            // Steps that take a code show the code field in place of the email field.
            if (state.step == AuthStep.VERIFY || state.step == AuthStep.RESET_CONFIRM) {
                AuthField(code, R.string.field_code, KeyboardType.Number) { code = it }
            } else {
                AuthField(email, R.string.field_email, KeyboardType.Email) { email = it }
            }
            // Sign-in shows the password field without the rules hint, while sign-up and
            // reset-confirm show it. Verify and reset-request have no password field.
            when (state.step) {
                AuthStep.SIGN_IN -> PasswordField(password, R.string.field_password, false) { password = it }
                AuthStep.SIGN_UP -> PasswordField(password, R.string.field_password, true) { password = it }
                AuthStep.RESET_CONFIRM -> PasswordField(password, R.string.field_new_password, true) { password = it }
                else -> Unit
            }
            state.error?.let { Text(it.asString(), color = MaterialTheme.colorScheme.error) }
            // Sends only the values the current step collects: only the code on verify, and only
            // the email on reset-request.
            Button(
                onClick = {
                    when (state.step) {
                        AuthStep.SIGN_IN -> viewModel.signIn(email, password)
                        AuthStep.SIGN_UP -> viewModel.signUp(email, password)
                        AuthStep.VERIFY -> viewModel.verify(code)
                        AuthStep.RESET_REQUEST -> viewModel.requestReset(email)
                        AuthStep.RESET_CONFIRM -> viewModel.confirmReset(code, password)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
            ) { AuthSubmitLabel(state)(this) }
            // Disabled together with the button while a request is running.
            links.forEach { (label, go) ->
                TextButton(onClick = go, enabled = !state.busy) { Text(stringResource(label)) }
            }
        }
    }
}

/**
 * A single-line outlined field whose keyboard type the caller chooses.
 */
@Composable
private fun AuthField(value: String, label: Int, type: KeyboardType, onChange: (String) -> Unit) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        keyboardOptions = KeyboardOptions(keyboardType = type),
        singleLine = true,
    )
}

// Password input with a show / hide toggle; [showHint] shows the password rules below it.
@Composable
private fun PasswordField(value: String, label: Int, showHint: Boolean, onChange: (String) -> Unit) {
    // Starts hidden. Each step's password field sits at a different call site, so it gets its own
    // visibility state.
    val visible = rememberSaveable { mutableStateOf(false) }
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        trailingIcon = {
            TextButton(onClick = { visible.value = !visible.value }) { PasswordVisibilityLabel(visible)(this) }
        },
        supportingText = if (showHint) { { Text(stringResource(R.string.password_hint)) } } else null,
        visualTransformation = if (visible.value) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
    )
}
