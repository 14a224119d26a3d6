package com.example.callblocker.ui

import androidx.annotation.PluralsRes
import androidx.annotation.StringRes

/**
 * Text produced by the view-model layer as a reference that the UI resolves:
 * a string resource with arguments, a plural resource, or raw text.
 */
sealed interface UiText {
    /**
     * args fill the string when resolved; the default empty list means none.
     */
    data class Res(@StringRes val id: Int, val args: List<Any> = emptyList()) : UiText
    /**
     * count selects the plural form.
     */
    data class Plural(@PluralsRes val id: Int, val count: Int) : UiText

    /** Text shown as-is. */
    data class Raw(val text: String) : UiText
}
