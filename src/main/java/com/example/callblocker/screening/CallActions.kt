package com.example.callblocker.screening

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.telephony.PhoneNumberUtils
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.callblocker.R
import com.example.callblocker.data.AccountRepository
import com.example.callblocker.data.ContactsChecker
import com.example.callblocker.data.RuleRepository
import com.example.callblocker.data.SaveRuleResult
import com.example.callblocker.data.SettingsRepository
import com.example.callblocker.data.remote.ApiException
import com.example.callblocker.domain.RuleType
import com.example.callblocker.ui.MainActivity
import java.util.Locale
import kotlinx.coroutines.flow.first

/**
 * The notifications and rules that follow a screening decision: prompting on an
 * unknown caller, warning on an AI number, reporting it, and blocking it.
 * Notifications are best-effort — if they are off, nothing is shown and no error
 * is raised.
 */
class CallActions(
    private val context: Context,
    private val settings: SettingsRepository,
    private val rules: RuleRepository,
    private val contacts: ContactsChecker,
    private val account: AccountRepository,
) {
    private val notifications = NotificationManagerCompat.from(context)

    /** A call that was allowed from an unknown number: remember it as the last caller, then offer the Block / Report actions. */
    suspend fun onUnknownCallAllowed(canonicalNumber: String, rawNumber: String) {
        // With contacts permission, a saved contact — or a number whose contact
        // status could not be determined — gets neither the prompt nor the
        // last-caller slot.
        if (contacts.hasPermission() && contacts.isSavedContact(rawNumber) != false) return

        // Before the prompt-enabled early return, so the shortcut keeps working
        // for a user who has opted out of confirmation prompts.
        settings.recordLastCaller(canonicalNumber, System.currentTimeMillis())

        // This comes after recordLastCaller, so opting out of prompts still leaves the last-caller
        // shortcut working.
        if (!settings.callPromptEnabled.first()) return
        if (!notifications.areNotificationsEnabled()) return

        ensureChannel()
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_block)
            .setContentTitle(context.getString(R.string.call_prompt_title, display(canonicalNumber)))
            .setContentText(context.getString(R.string.call_prompt_text))
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openApp())
            .addAction(
                R.drawable.ic_block,
                context.getString(R.string.call_prompt_block),
                action(ACTION_BLOCK, canonicalNumber),
            )
            .addAction(
                0,
                context.getString(R.string.call_prompt_report),
                action(ACTION_REPORT, canonicalNumber),
            )
            .setAutoCancel(true)
            .setTimeoutAfter(PROMPT_TIMEOUT_MS)
            .build()
        notify(canonicalNumber, notification)
    }

    /**
     * The user let a call through from a number tagged as AI. Warns about it,
     * except when contacts permission is granted and the caller is (or may be) a
     * saved contact.
     *
     * @param reports how many submissions vouch for the number, or `null` when the
     *   number is only suspected to be spoofed
     */
    suspend fun warnAiCall(
        canonicalNumber: String,
        rawNumber: String,
        reports: Int?,
        spoofed: Boolean,
    ) {
        // A null contact status counts as a possible contact, so an unverified caller gets no
        // warning.
        if (contacts.hasPermission() && contacts.isSavedContact(rawNumber) != false) return

        // A warned call counts as the last caller too.
        settings.recordLastCaller(canonicalNumber, System.currentTimeMillis())

        if (!notifications.areNotificationsEnabled()) return
        ensureChannel()

        val body = if (reports != null) {
            // reports is passed twice: once to choose the plural form and once as a format
            // argument. For 3 reports, the "other" form is filled with the number and 3.
            context.resources.getQuantityString(R.plurals.ai_warning_reports, reports, display(canonicalNumber), reports)
        } else {
            context.getString(R.string.ai_warning_spoofed, display(canonicalNumber))
        }

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_block)
            .setContentTitle(context.getString(R.string.ai_warning_title))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openApp())
            .addAction(
                R.drawable.ic_block,
                context.getString(R.string.call_prompt_block),
                action(ACTION_BLOCK, canonicalNumber),
            )
            .setAutoCancel(true)
            .setTimeoutAfter(PROMPT_TIMEOUT_MS)
            .build()
        notify(canonicalNumber, notification)
    }

    /** Report a number to the community detection list, then best-effort confirm it in a notification. */
    suspend fun report(canonicalNumber: String) {
        val message = try {
            // Only ApiException is turned into a message. Any other exception from the report
            // leaves this method and no notification is shown.
            account.reportAiNumber(canonicalNumber)
            context.getString(R.string.call_prompt_reported, display(canonicalNumber))
        } catch (e: ApiException) {
            context.getString(
                if (e.code == "signed_out") R.string.call_prompt_report_sign_in
                else R.string.call_prompt_report_failed,
            )
        }
        // The report has already been sent by this point. Only the confirmation depends on
        // notification permission.
        if (!notifications.areNotificationsEnabled()) return

        ensureChannel()
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_block)
            .setContentTitle(message)
            .setContentIntent(openApp())
            .addAction(
                R.drawable.ic_block,
                context.getString(R.string.call_prompt_block),
                action(ACTION_BLOCK, canonicalNumber),
            )
            .setAutoCancel(true)
            .setTimeoutAfter(PROMPT_TIMEOUT_MS)
            .build()
        notify(canonicalNumber, notification)
    }

    /**
     * Block a number and confirm it in a notification that lasts [UNDO_TIMEOUT_MS].
     * Returns the rule result; the Undo action is only offered when a rule was
     * actually added.
     */
    suspend fun block(canonicalNumber: String): SaveRuleResult {
        val result = rules.saveRule(
            canonicalNumber,
            context.getString(R.string.call_prompt_rule_label),
            RuleType.BLOCK,
            settings.regionCode(),
        )
        // The rule is saved whatever the notification state. Only the confirmation is skipped.
        if (!notifications.areNotificationsEnabled()) return result

        ensureChannel()
        val confirmation = context.getString(R.string.call_prompt_blocked, display(canonicalNumber))
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_block)
            .setContentTitle(confirmation)
            .setContentIntent(openApp())
            .setAutoCancel(true)
            .setTimeoutAfter(UNDO_TIMEOUT_MS)
        // Undo deletes the exact rule, so it is offered only when this call created that rule. A
        // rule that already existed is left for the user to remove.
        if (result == SaveRuleResult.Added) {
            builder.addAction(
                0,
                context.getString(R.string.call_prompt_undo),
                action(ACTION_UNDO, canonicalNumber),
            )
        }
        notify(canonicalNumber, builder.build())
        return result
    }

    /** Reverse a [block] by deleting the rule stored under this exact canonical number. */
    suspend fun undo(canonicalNumber: String) {
        rules.deleteExactRule(canonicalNumber)
        // Uses the same hash id as notify(), so this removes the block confirmation and its Undo
        // button.
        notifications.cancel(canonicalNumber.hashCode())
    }

    /**
     * Block the most recently recorded caller, provided the call was within
     * [LAST_CALLER_WINDOW_MS].
     */
    suspend fun blockLastCaller(): LastCallerResult {
        val (number, at) = settings.lastCaller() ?: return LastCallerResult.NoRecentCaller
        // The window is 24 * 60 * 60 * 1000 = 86,400,000 ms. A call recorded at 09:00 can still be
        // blocked until 09:00 the next day.
        if (System.currentTimeMillis() - at > LAST_CALLER_WINDOW_MS) return LastCallerResult.NoRecentCaller

        // Already blocked is reported as such, not as an error.
        if (rules.isBlocked(number)) return LastCallerResult.AlreadyBlocked(display(number))

        // The result is not checked here, because isBlocked above has already filtered out numbers
        // that are blocked.
        block(number)
        return LastCallerResult.Blocked(display(number))
    }

    /** The number formatted for the current locale, or the canonical form if formatting fails. */
    private fun display(canonicalNumber: String): String =
        runCatching {
            // formatNumber can return null when it cannot format the number for this country. The
            // elvis operator below then falls back to the canonical string.
            PhoneNumberUtils.formatNumber(
                canonicalNumber,
                Locale.getDefault().country,
            )
        }.getOrNull() ?: canonicalNumber

    private fun ensureChannel() {
        val manager = context.getSystemService(NotificationManager::class.java)
        // The channel is created once. Later calls leave an existing channel alone, so importance
        // the user has changed is kept.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.call_prompt_channel), NotificationManager.IMPORTANCE_HIGH).apply {
                    description = context.getString(R.string.call_prompt_channel_detail)
                },
            )
        }
    }

    private fun openApp(): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Every notification shares request code 0. This works because the intent carries no
        // number-specific extras.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }

    private fun action(action: String, canonicalNumber: String): PendingIntent {
        // Explicit intent to our own receiver.
        val intent = Intent(context, CallActionReceiver::class.java)
            .setAction(action)
            .putExtra(EXTRA_NUMBER, canonicalNumber)
        // The request code is taken from the action plus the number. FLAG_UPDATE_CURRENT refreshes
        // the extras when the same pair is issued again.
        return PendingIntent.getBroadcast(
            context,
            // Distinct request codes per action+number, so the block button on one
            // notification is not overwritten by report from another.
            (action + canonicalNumber).hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun notify(canonicalNumber: String, notification: Notification) {
        try {
            // The id is the number's hash, so every notification for one number replaces the
            // previous one: a prompt becomes the report or block confirmation rather than
            // stacking.
            notifications.notify(canonicalNumber.hashCode(), notification)
        } catch (_: SecurityException) {
            // Notification permission revoked between the check and the notify.
        }
    }

    companion object {
        private const val CHANNEL_ID = "call_prompts"

        /** How recent the recorded last caller must be for [blockLastCaller] to act on it. */
        private const val LAST_CALLER_WINDOW_MS = 24 * 60 * 60 * 1000L

        /**
         * These are public so CallActionReceiver can match the actions sent to it.
         */
        const val ACTION_BLOCK = "com.example.callblocker.action.BLOCK_CALLER"
        const val ACTION_REPORT = "com.example.callblocker.action.REPORT_AI"
        const val ACTION_UNDO = "com.example.callblocker.action.UNDO_BLOCK"
        const val EXTRA_NUMBER = "number"

        /** How long a prompt stays actionable. */
        private const val PROMPT_TIMEOUT_MS = 30 * 60 * 1000L
        /**
         * 2 * 60 * 1000 = 120,000 ms. Undo stays available for two minutes.
         */
        private const val UNDO_TIMEOUT_MS = 2 * 60 * 1000L
    }
}
