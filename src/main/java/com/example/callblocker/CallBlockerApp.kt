package com.example.callblocker

import android.app.Application
import com.example.callblocker.data.AiListRepository

class CallBlockerApp : Application() {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        AiListRepository.schedule(this)
    }
}
