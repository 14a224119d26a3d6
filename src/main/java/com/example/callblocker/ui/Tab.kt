/*
 * Lists five tabs, each holding the string resource id of its label, in declaration order from
 * PHONE.
 */
package com.example.callblocker.ui

import androidx.annotation.StringRes
import com.example.callblocker.R

internal enum class Tab(@StringRes val label: Int) {
    PHONE(R.string.tab_phone),
    HOME(R.string.tab_home),
    NUMBERS(R.string.tab_numbers),
    HISTORY(R.string.tab_history),
    SETTINGS(R.string.tab_settings)
}
