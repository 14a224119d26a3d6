/*
 * Serves as the coroutine body that MainViewModel.setTelemarketingBlocked launches, and it reaches
 * the rule repository through that view model's container.
 */
package com.example.callblocker.ui

import com.example.callblocker.domain.KnownSeries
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
        // Enabling saves a blocking prefix rule with the series' own region rather than the
        // device's. Disabling removes the prefix rule for that same series.
        if (enabled) {
            viewModel.container.rules.saveRule(
                input = KnownSeries.INDIA_TELEMARKETING, label = label,
                type = RuleType.BLOCK, regionCode = KnownSeries.INDIA_REGION, isPrefix = true
            )
        } else {
            viewModel.container.rules.deletePrefixRule(KnownSeries.INDIA_TELEMARKETING)
        }
    }
}
