package com.example.callblocker.data

/** Applies [change] to the active rule set, then bumps the revision. */
internal class ActiveRuleSetUpdate(
    private val change: suspend (Long) -> Unit,
    private val repository: RuleRepository,
) : suspend () -> Unit {
    override suspend fun invoke() {
        change(repository.activeRuleSetId())
        repository.dao.bumpRevision()
    }
}
