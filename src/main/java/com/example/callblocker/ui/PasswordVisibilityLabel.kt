/*
 * Renders the text of the password visibility toggle from a MutableState that its owner also
 * flips.
 */
package com.example.callblocker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.example.callblocker.R

internal class PasswordVisibilityLabel(
    private val visibleState: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading visibleState.value here makes each flip recompose this label: true shows the
        // hide action, false the show action.
        Text(
            text = stringResource(
                if (visibleState.value) {
                    R.string.action_hide_password
                } else {
                    R.string.action_show_password
                },
            ),
        )
    }
}
