package com.example.callblocker.ui.phone

/** How a number is blocked by the rules: not at all, by its own rule, or through a series. */
enum class BlockState { NONE, NUMBER, SERIES }
