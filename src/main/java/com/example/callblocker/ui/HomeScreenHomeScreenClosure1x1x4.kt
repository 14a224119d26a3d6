package com.example.callblocker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/* Call-site adapter for Compose content's deferred block lambda. */
internal class HomeScreenHomeScreenClosure1x1x4(
    private val quickBlock: QuickBlockState,
    private val device: DeviceState,
    private val onUnknownChange: (Boolean) -> Unit,
    private val onHiddenChange: (Boolean) -> Unit,
    private val onInternationalChange: (Boolean) -> Unit,
    private val onTelemarketingChange: (Boolean) -> Unit,
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        QuickBlockSection(
            this.quickBlock,
            this.device.regionCode,
            this.onUnknownChange,
            this.onHiddenChange,
            this.onInternationalChange,
            this.onTelemarketingChange,
        )
    }

}
