/*
 * Passes the quick-block state and the four toggle callbacks straight to QuickBlockSection, adding
 * the region code taken from the device state.
 */
package com.example.callblocker.ui

import androidx.compose.runtime.Composable

/* The quick-block options of the Home list, for the device's region. */
@Composable
internal fun ProtectionOptions(
    quickBlock: QuickBlockState,
    device: DeviceState,
    onUnknownChange: (Boolean) -> Unit,
    onHiddenChange: (Boolean) -> Unit,
    onInternationalChange: (Boolean) -> Unit,
    onTelemarketingChange: (Boolean) -> Unit,
) {
    // Only regionCode is read from device; nothing else in it is passed on.
    QuickBlockSection(
        quickBlock,
        device.regionCode,
        onUnknownChange,
        onHiddenChange,
        onInternationalChange,
        onTelemarketingChange,
    )
}
