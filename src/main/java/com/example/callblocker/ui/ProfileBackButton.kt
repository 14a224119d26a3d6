/*
 * Wraps an IconButton that shows the back arrow and calls the supplied onBack when tapped.
 */
package com.example.callblocker.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.callblocker.R

// Back button of the profile screen's top bar.
internal class ProfileBackButton(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            // The second argument is the icon's content description, so screen readers announce
            // the localized back label.
            Icon(Icons.Default.ArrowBack, stringResource(R.string.action_back))
        }
    }
}
