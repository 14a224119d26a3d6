package com.example.callblocker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/* Call-site adapter for Compose content's deferred block lambda. */
internal class HomeScreenHomeScreenClosure1x1x1(
    private val device: DeviceState,
    private val protectionEnabled: Boolean,
    private val onSetUp: () -> Unit,
    private val onProtectionChange: (Boolean) -> Unit,
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        StatusBanner(
            this.device,
            this.protectionEnabled,
            this.onSetUp,
            this.onProtectionChange,
        )
    }

}
