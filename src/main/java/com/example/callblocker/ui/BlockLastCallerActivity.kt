/*
 * Runs as an activity with no layout that asks the app container to block the most recent caller.
 * It shows the outcome as a long toast and then closes itself. The work runs in lifecycleScope, so
 * it is cancelled if the activity is destroyed before the call returns.
 */
package com.example.callblocker.ui

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.example.callblocker.R
import com.example.callblocker.appContainer
import com.example.callblocker.screening.LastCallerResult
import kotlinx.coroutines.launch

class BlockLastCallerActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            val result = appContainer.callActions.blockLastCaller()
            val message = when (result) {
                is LastCallerResult.Blocked ->
                    getString(R.string.last_caller_blocked, result.number)
                is LastCallerResult.AlreadyBlocked ->
                    getString(R.string.last_caller_already, result.number)
                LastCallerResult.NoRecentCaller ->
                    getString(R.string.last_caller_none)
            }
            // The application context lets the toast outlive this activity, which finishes right
            // after.
            Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
            finish()
        }
    }
}
