/*
 * Names the two kinds a rule set can be: GUEST or ACCOUNT.
 */
package com.example.callblocker.data

enum class RuleSetType {
    GUEST, ACCOUNT
}
