package com.example.callblocker.domain

/** What to do with an incoming call. */
enum class Decision { ALLOW, REJECT }
