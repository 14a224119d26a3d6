/*
 * Lists the stages of the sign-in, sign-up, verification and password reset flow.
 */
package com.example.callblocker.ui

enum class AuthStep {
    SIGN_IN,
    SIGN_UP,
    VERIFY,
    RESET_REQUEST,
    RESET_CONFIRM,
}
