/*
 * Renders a single Text whose content is the other_app_open_settings string resource, formatted
 * with the given app's label.
 */
package com.example.callblocker.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.callblocker.R
import com.example.callblocker.data.OtherCallerIdApp

@Composable
internal fun OpenSettingsLabel(
    app: OtherCallerIdApp
) {
    Text(
        text = stringResource(R.string.other_app_open_settings, app.label)
    )
}
