package com.example.callblocker.screening

import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.CallScreeningService.CallResponse
import android.telecom.Connection
import android.telecom.ParcelableCall
import android.telecom.TelecomManager
import android.telephony.PhoneNumberUtils
import java.util.Locale
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCallScreeningService

/** Runs the main looper until [value] gives non-null (the app works on background threads too), for up to 5 s. */
fun <T : Any> await(value: () -> T?): T {
    // 500 rounds with a 10 ms sleep each give about 5 s, plus the time spent idling.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        // The sleep gives background threads time to finish between polls.
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** A number as the app shows it in notifications and toasts (CallActions.display). */
fun display(number: String): String = PhoneNumberUtils.formatNumber(number, Locale.getDefault().country) ?: number

/** Hands an incoming call (null: a hidden caller) to BlockerScreeningService as telecom does; returns its response. */
fun screen(number: String?, verification: Int = Connection.VERIFICATION_STATUS_NOT_VERIFIED): CallResponse {
    val service = Robolectric.setupService(BlockerScreeningService::class.java)
    val call = ParcelableCall.ParcelableCallBuilder().setId("1").setChildCallIds(emptyList()).setConferenceableCallIds(emptyList())
        .setHandle(number?.let { Uri.fromParts("tel", it, null) })
        .setHandlePresentation(if (number == null) TelecomManager.PRESENTATION_RESTRICTED else TelecomManager.PRESENTATION_ALLOWED)
        .setCallDirection(Call.Details.DIRECTION_INCOMING)
        .setCallerNumberVerificationStatus(verification)
        .createParcelableCall()
    service.onScreenCall(Call.Details.createFromParcelableCall(call))
    val shadow = Shadow.extract<ShadowCallScreeningService>(service)
    // The service may respond later from another thread, so this polls the shadow's last
    // respondToCall input until one is set.
    return await { shadow.lastRespondToCallInput.orElse(null) }.callResponse
}
