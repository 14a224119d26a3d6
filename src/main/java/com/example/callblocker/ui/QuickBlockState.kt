package com.example.callblocker.ui

/**
 * Quick-block toggle values. [telemarketingAvailable] tells whether the
 * [telemarketing] toggle can be used.
 */
data class QuickBlockState(
    val unknownCallers: Boolean = false,
    val hiddenNumbers: Boolean = false,
    val international: Boolean = false,
    val telemarketing: Boolean = false,
    val telemarketingAvailable: Boolean = false
)
