package com.example.callblocker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.callblocker.data.OtherCallerIdApp

/* Call-site adapter for Compose content's deferred block lambda. */
internal class HomeScreenHomeScreenClosure1x1x2(
    private val otherApp: OtherCallerIdApp,
    private val onOpenOtherAppSettings: (String) -> Unit,
    private val onHideOtherApp: (String) -> Unit,
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        val app = this.otherApp
        val onOpenSettings: () -> Unit = { onOpenOtherAppSettings(otherApp.packageName) }
        val onHide: () -> Unit = { onHideOtherApp(otherApp.packageName) }
        OtherCallerIdCard(
            app,
            onOpenSettings,
            onHide,
        )
    }

}
