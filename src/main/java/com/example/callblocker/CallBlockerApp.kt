/*
 * Creates the AppContainer when the process starts and schedules the AI list work, and hands
 * WorkManager a default configuration on request.
 */
package com.example.callblocker

import android.app.Application
import androidx.work.Configuration
import com.example.callblocker.data.AiListRepository

// Provides WorkManager's configuration itself, so WorkManager initialises on first use.
class CallBlockerApp : Application(), Configuration.Provider {

    lateinit var container: AppContainer
        private set

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Must run before anything reads appContainer, since reading a lateinit property before it
        // is set throws.
        container = AppContainer(this)
        AiListRepository.schedule(this)
    }
}
