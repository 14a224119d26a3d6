package com.example.callblocker.screening

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.example.callblocker.appContainer

import kotlinx.coroutines.launch

/**
 * Handles the call notification's report, block and undo actions for a
 * canonical number.
 */
class CallActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val number = intent.getStringExtra(CallActions.EXTRA_NUMBER) ?: return
        // Only act on numbers already in canonical "+" form.
        if (!number.startsWith("+")) return
        val container = context.appContainer
        // goAsync keeps the broadcast alive after onReceive returns, so the launched work can
        // finish before the process may be reclaimed.
        val pending = goAsync()
        container.applicationScope.launch {
            try {
                // Unknown actions match nothing but still reach finish.
                when (intent.action) {
                    CallActions.ACTION_REPORT -> container.callActions.report(number)
                    CallActions.ACTION_BLOCK -> container.callActions.block(number)
                    CallActions.ACTION_UNDO -> container.callActions.undo(number)
                }
            } finally {
                // Runs in finally so the broadcast is released even when an action throws.
                pending.finish()
            }
        }
    }
}
