package com.example.callblocker.ui

import androidx.compose.runtime.Composable

import com.example.callblocker.data.OtherCallerIdApp

/* The other caller-ID app notice of the Home list, with its callbacks bound to the app's package. */
@Composable
internal fun OtherAppBanner(
    app: OtherCallerIdApp,
    onOpenSystemSettings: (String) -> Unit,
    onDontTellMe: (String) -> Unit,
) {
    // Both handlers pass app.packageName, never the label. The card's own callbacks take no
    // arguments.
    val onOpenSettings: () -> Unit = { onOpenSystemSettings(app.packageName) }
    val onHide: () -> Unit = { onDontTellMe(app.packageName) }
    OtherCallerIdCard(
        app,
        onOpenSettings,
        onHide,
    )
}
