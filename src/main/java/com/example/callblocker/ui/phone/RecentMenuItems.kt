/*
 * Builds the overflow-menu entries for one recent call. Each entry first closes the menu through
 * the shared menuExpanded state, then passes the call's number to the matching NumberActions
 * callback. Which entries appear depends on whether the call has a name and on its block state.
 */
package com.example.callblocker.ui.phone

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.callblocker.data.RecentCall

@Composable
internal fun ColumnScope.RecentMenuItems(
    call: RecentCall,
    actions: NumberActions,
    blockState: BlockState,
    menuExpanded: MutableState<Boolean>,
) {
    // The contact-creation options are shown only when the call carries no name.
    if (call.name == null) {
        DropdownMenuItem(text = { Text("Create new contact") }, onClick = {
            menuExpanded.value = false; actions.onAddContact(call.number)
        })
        DropdownMenuItem(text = { Text("Add to existing contact") }, onClick = {
            menuExpanded.value = false; actions.onExistingContact(call.number)
        })
    }
    // Only a number blocked directly or not blocked at all gets a block-related entry, and the
    // entry offers the opposite of its current state.
    when (blockState) {
        BlockState.NUMBER -> DropdownMenuItem(text = { Text("Unblock number") }, onClick = {
            menuExpanded.value = false; actions.onUnblock(call.number)
        })
        BlockState.SERIES -> Unit // blocked via its series, so no per-number action here
        BlockState.NONE -> DropdownMenuItem(text = { Text("Block number") }, onClick = {
            menuExpanded.value = false; actions.onBlock(call.number)
        })
    }
    // These two entries appear for every call, whatever its name or block state.
    DropdownMenuItem(text = { Text("Add trusted list") }, onClick = {
        menuExpanded.value = false; actions.onAllow(call.number)
    })
    DropdownMenuItem(text = { Text("Report to AI") }, onClick = {
        menuExpanded.value = false; actions.onReport(call.number)
    })
}
