package com.example.callblocker.screening

import android.os.Build
import android.os.SystemClock
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.Connection
import android.telecom.TelecomManager
import android.util.Log
import com.example.callblocker.AppContainer
import com.example.callblocker.appContainer
import com.example.callblocker.data.CallerCard
import com.example.callblocker.data.ScreeningEventEntity
import com.example.callblocker.domain.AiMode
import com.example.callblocker.domain.Decision
import com.example.callblocker.domain.DecisionReason
import com.example.callblocker.domain.MatchedRule
import com.example.callblocker.domain.RuleEngine
import com.example.callblocker.domain.ScreeningFacts
import com.example.callblocker.domain.ScreeningResult
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * The call-screening hook. Each incoming call gets exactly one response, decided by the rule
 * engine; if evaluation fails the call is allowed, and a fallback coroutine allows it as well if
 * no answer was sent in time. History, warnings, caller cards and quick-block prompts all happen
 * after the screening response has been delivered.
 */
class BlockerScreeningService : CallScreeningService() {

    override fun onScreenCall(callDetails: Call.Details) {
        val startedAt = SystemClock.elapsedRealtime()
        val container = appContainer
        val responded = AtomicBoolean(false)

        // Only incoming calls are screened; everything else is allowed untouched, immediately.
        if (callDetails.callDirection != Call.Details.DIRECTION_INCOMING) {
            // Non-incoming calls get no safety timer and no follow-up work.
            respondOnce(responded, callDetails, startedAt, ScreeningResult.allow(DecisionReason.NOT_INCOMING))
            return
        }

        // Safety net: allows the call if no response has been sent within DECISION_BUDGET_MS.
        val safetyTimeout = container.applicationScope.launch {
            delay(DECISION_BUDGET_MS)
            respondOnce(responded, callDetails, startedAt, ScreeningResult.allow(DecisionReason.TIMEOUT_FALLBACK))
        }

        container.applicationScope.launch {
            val evaluation = try {
                evaluate(container, callDetails)
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not turned into an ERROR_FALLBACK allow.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Screening failed; allowing call", e)
                null
            }
            // If the timeout already fired, respondOnce below returns false, so this evaluation's
            // result is dropped along with its follow-ups.
            safetyTimeout.cancel()

            val result = evaluation?.result
                ?: ScreeningResult.allow(DecisionReason.ERROR_FALLBACK)

            // Respond first; everything below is follow-up work that runs only once this call
            // actually delivered the response.
            if (respondOnce(responded, callDetails, startedAt, result) && evaluation != null) {
                if (result.decision == Decision.ALLOW) {
                    // The caller card lookup runs in its own coroutine so it never holds up the rest.
                    container.applicationScope.launch {
                        showCallerCard(container, evaluation)
                    }
                }
                // A REJECT is recorded for history, an allowed call with AI or spoofing info gets a
                // warning, and an allowed NO_MATCH call gets offered a quick block.
                if (result.decision == Decision.REJECT) {
                    recordRejection(container, evaluation)
                } else if (needsAiWarning(evaluation, result)) {
                    warnAiCall(container, evaluation)
                } else if (result.reason == DecisionReason.NO_MATCH) {
                    offerQuickBlock(container, evaluation)
                }
            }
        }
    }

    internal fun respondOnce(
        responded: AtomicBoolean,
        details: Call.Details,
        startedAt: Long,
        result: ScreeningResult,
    ): Boolean {
        // The safety timeout and the evaluation coroutine race to respond; the compare-and-set
        // lets exactly one of them deliver. The loser gets false and so skips all follow-up work.
        if (!responded.compareAndSet(false, true)) return false
        try {
            // A failed delivery still counts as responded: the flag stays set and true is
            // returned, so follow-up work runs anyway.
            respondToCall(details, result.toCallResponse())
        } catch (e: RuntimeException) {
            // A failed delivery must not crash the service.
            Log.w(TAG, "Could not deliver screening response", e)
        }
        // Elapsed time is logged even when delivery threw.
        Log.i(TAG, "Responded ${result.decision}/${result.reason} in ${SystemClock.elapsedRealtime() - startedAt} ms")
        return true
    }

    private suspend fun evaluate(container: AppContainer, details: Call.Details): Evaluation {
        val enabled = container.settings.protectionEnabled.first()
        val raw = details.handle?.schemeSpecificPart?.takeIf { it.isNotBlank() }
        // A call is hidden when there is no non-blank handle or its presentation is anything other
        // than ALLOWED.
        val isHidden = raw == null || details.handlePresentation != TelecomManager.PRESENTATION_ALLOWED
        val region = container.settings.regionCode()
        // Null when protection is off or the caller is hidden, so no rule, AI or international
        // check runs against that call's number.
        val number = if (!enabled || isHidden || raw == null) null else container.normalizer.normalize(raw, region)

        // Still called with a null number while protection is on, so strictMode, blockHidden and
        // blockInternational reach the facts even for hidden callers.
        val lookup = if (!enabled) null else container.rules.lookup(number)
        // Only fetched when there's a usable number and AI isn't switched off entirely.
        val aiMode = container.settings.aiMode.first()
        // A null result means the number isn't listed; aiListed is derived from exactly that.
        val aiReports = if (number == null || aiMode == AiMode.OFF) null else container.aiList.reportsFor(number)
        // Caller-ID verification failed (a possibly spoofed number); only considered when AI isn't off.
        val spoofedCallerId = aiMode != AiMode.OFF && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            details.callerNumberVerificationStatus == Connection.VERIFICATION_STATUS_FAILED

        val facts = ScreeningFacts(
            isIncoming = true,
            protectionEnabled = enabled,
            canonicalNumber = number,
            matchedRule = lookup?.rule?.let { MatchedRule(it.id, it.type) },
            strictMode = lookup?.strictMode ?: false,
            isContact = null,
            isHidden = isHidden,
            blockHidden = lookup?.blockHidden ?: false,
            prefixRule = lookup?.prefixRule?.let { MatchedRule(it.id, it.type) },
            isInternational = number?.let { container.normalizer.isInternational(it, region) },
            blockInternational = lookup?.blockInternational ?: false,
            aiListed = aiReports != null,
            spoofed = spoofedCallerId,
            aiMode = aiMode,
        )

        // Uses the raw caller ID, not the normalized number, and only when the rule engine asks
        // for it. Blocking contact queries run on the IO dispatcher; null means not checked.
        val needsContact = raw != null && RuleEngine.needsContactCheck(facts)
        val isContact = if (needsContact) {
            withContext(Dispatchers.IO) { isContact(container, raw) }
        } else {
            null
        }

        val finalFacts = facts.copy(isContact = isContact)
        return Evaluation(
            result = RuleEngine.decide(finalFacts),
            ruleSetId = lookup?.ruleSetId,
            // Falls back to the raw caller ID when no normalized number is available.
            number = number ?: raw,
            rawNumber = raw,
            aiReports = aiReports,
            spoofedWarning = spoofedCallerId && aiMode == AiMode.WARN,
        )
    }

    // Warns only when there is something to report and the decision isn't already covered by an
    // explicit choice or protection being off.
    private fun needsAiWarning(evaluation: Evaluation, result: ScreeningResult): Boolean {
        val hasAnythingToTell = evaluation.aiReports != null || evaluation.spoofedWarning
        if (!hasAnythingToTell) return false
        // A trusted number or saved contact wins over a report or a verification warning.
        val alreadyHandled = result.reason in setOf(
            DecisionReason.TRUSTED,
            DecisionReason.SAVED_CONTACT,
            DecisionReason.PROTECTION_OFF,
        )
        return !alreadyHandled
    }

    private suspend fun warnAiCall(container: AppContainer, evaluation: Evaluation) {
        // Only numbers starting with "+" get a warning, so a raw fallback without that prefix is
        // skipped.
        val number = evaluation.number?.takeIf { it.startsWith("+") } ?: return
        try {
            withContext(Dispatchers.IO) {
                showAiWarning(container, number, evaluation)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not show AI warning", e)
        }
    }

    // Shown for allowed calls when caller cards are enabled, can be shown and the user is signed in.
    internal suspend fun showCallerCard(container: AppContainer, evaluation: Evaluation) {
        val number = evaluation.number?.takeIf { it.startsWith("+") } ?: return
        try {
            if (!container.settings.showCallerCards.first()) return
            if (!container.callerCards.canShow()) return
            if (!container.account.isSignedIn.first()) return
            // Null on timeout or when no card exists; both end without showing anything.
            val card = withTimeoutOrNull(CARD_LOOKUP_BUDGET_MS) {
                lookupCallerCard(container, number)
            } ?: return
            container.callerCards.show(card, number)
        } catch (e: Exception) {
            Log.w(TAG, "Caller card lookup failed", e)
        }
    }

    private suspend fun offerQuickBlock(container: AppContainer, evaluation: Evaluation) {
        // Same "+" rule as the warning; a non-prefixed raw fallback gets no prompt.
        val number = evaluation.number?.takeIf { it.startsWith("+") } ?: return
        try {
            withContext(Dispatchers.IO) {
                offerQuickBlockPrompt(container, number, evaluation)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not offer quick block", e)
        }
    }

    private suspend fun recordRejection(container: AppContainer, evaluation: Evaluation) {
        // Rejections without a rule set id, for example with protection off, are not written to
        // history.
        val ruleSetId = evaluation.ruleSetId ?: return
        try {
            container.history.record(
                ScreeningEventEntity(
                    ruleSetId = ruleSetId,
                    number = evaluation.number,
                    occurredAt = System.currentTimeMillis(),
                    decision = evaluation.result.decision,
                    reason = evaluation.result.reason,
                    ruleId = evaluation.result.ruleId,
                )
            )
        } catch (e: Exception) {
            Log.w(TAG, "Could not record screening history", e)
        }
    }

    private fun isContact(container: AppContainer, raw: String): Boolean? =
        container.contacts.isSavedContact(raw)

    private suspend fun showAiWarning(container: AppContainer, canonical: String, evaluation: Evaluation) {
        container.callActions.warnAiCall(
            canonical,
            evaluation.rawNumber ?: canonical,
            evaluation.aiReports,
            evaluation.spoofedWarning,
        )
    }

    private suspend fun offerQuickBlockPrompt(container: AppContainer, canonical: String, evaluation: Evaluation) {
        container.callActions.onUnknownCallAllowed(canonical, evaluation.rawNumber ?: canonical)
    }

    private suspend fun lookupCallerCard(container: AppContainer, canonical: String): CallerCard? =
        container.account.callerCard(canonical)

    private fun ScreeningResult.toCallResponse(): CallResponse =
        if (decision == Decision.REJECT) {
            // Rejects without ringing and without a notification, but keeps the call in the system
            // call log.
            CallResponse.Builder()
                .setDisallowCall(true)
                .setRejectCall(true)
                .setSkipCallLog(false)
                .setSkipNotification(true)
                .build()
        } else {
            // A default response allows the call unchanged.
            CallResponse.Builder().build()
        }

    /**
     * Carries the decision together with what the follow-up steps need; number may be the raw
     * caller ID.
     */
    internal class Evaluation(
        val result: ScreeningResult,
        val ruleSetId: Long?,
        val number: String?,
        // The caller ID as received, before normalization.
        val rawNumber: String? = null,
        val aiReports: Int? = null,
        // True when the call failed caller-ID verification and the AI mode is WARN.
        val spoofedWarning: Boolean = false,
    )

    private companion object {
        const val TAG = "CallScreening"

        // How long screening may take before the fallback allows the call.
        const val DECISION_BUDGET_MS = 3_000L

        // Upper bound for the caller card lookup, which runs after the screening response.
        const val CARD_LOOKUP_BUDGET_MS = 4_000L
    }
}
