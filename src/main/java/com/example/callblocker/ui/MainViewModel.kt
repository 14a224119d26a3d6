package com.example.callblocker.ui

private const val UPDATE_CHECK_INTERVAL_MS = 12 * 60 * 60 * 1000L
