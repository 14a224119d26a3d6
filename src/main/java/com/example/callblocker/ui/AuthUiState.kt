/*
 * Holds the immutable state of the authentication screen; the defaults describe an idle sign-in
 * form with no messages.
 */
package com.example.callblocker.ui

data class AuthUiState(
    val step: AuthStep = AuthStep.SIGN_IN,
    val email: String = "",
    val busy: Boolean = false,
    val error: UiText? = null,
    val info: UiText? = null,
)
