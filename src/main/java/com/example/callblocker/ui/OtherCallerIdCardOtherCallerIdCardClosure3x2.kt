package com.example.callblocker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.callblocker.R
import com.example.callblocker.data.OtherCallerIdApp

internal class OtherCallerIdCardOtherCallerIdCardClosure3x2(
    private val app: OtherCallerIdApp
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(textButtonScope: RowScope) {
        Text(
            text = stringResource(R.string.other_app_open_settings, app.label)
        )
    }
}
