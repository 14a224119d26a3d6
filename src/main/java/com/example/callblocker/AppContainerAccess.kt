package com.example.callblocker

import android.content.Context

/** Convenience accessor usable from any Context. */
val Context.appContainer: AppContainer
    get() = (applicationContext as CallBlockerApp).container
