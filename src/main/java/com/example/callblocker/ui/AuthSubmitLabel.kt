/*
 * Draws the content of the authentication submit button from an AuthUiState. While a request is
 * busy it shows a small spinner; otherwise it shows a label chosen by the current step.
 */
package com.example.callblocker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.callblocker.R

internal class AuthSubmitLabel(
    private val state: AuthUiState,
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        if (state.busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                strokeWidth = 2.dp,
            )
            // Returning here keeps the text out while busy, so the spinner replaces the label
            // rather than appearing beside it.
            return
        }
        // The when covers every AuthStep, so adding a step fails to compile until it gets a label.
        val labelRes = when (state.step) {
            AuthStep.SIGN_IN -> R.string.action_sign_in
            AuthStep.SIGN_UP -> R.string.action_create_account
            AuthStep.VERIFY -> R.string.action_verify
            AuthStep.RESET_REQUEST -> R.string.action_send_code
            AuthStep.RESET_CONFIRM -> R.string.action_change_password
        }
        Text(stringResource(labelRes))
    }
}
