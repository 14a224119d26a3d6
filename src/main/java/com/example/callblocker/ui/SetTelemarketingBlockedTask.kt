package com.example.callblocker.ui

import com.example.callblocker.domain.RuleType

import kotlinx.coroutines.CoroutineScope

/**
 * Blocks or unblocks Indian telemarketing calls through a "+91140" prefix rule.
 */
internal class SetTelemarketingBlockedTask(
    private val enabled: Boolean,
    private val viewModel: MainViewModel,
    private val label: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (enabled) {
            viewModel.container.rules.saveRule(
                input = "+91140", label = label,
                type = RuleType.BLOCK, regionCode = "IN", isPrefix = true
            )
        } else {
            viewModel.container.rules.deletePrefixRule("+91140")
        }
    }
}
