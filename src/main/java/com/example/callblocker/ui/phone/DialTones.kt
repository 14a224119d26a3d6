package com.example.callblocker.ui.phone

import android.media.ToneGenerator

/** Plays the DTMF tone of a keypad key while [enabled] and a [generator] is available. */
class DialTones(private val generator: ToneGenerator?, private val enabled: Boolean) {
    fun play(digit: String) {
        if (!enabled || generator == null) return
        val tone = when (digit) {
            "*" -> ToneGenerator.TONE_DTMF_S
            "#" -> ToneGenerator.TONE_DTMF_P
            else -> ToneGenerator.TONE_DTMF_0 + (digit.toIntOrNull() ?: return)
        }
        generator.startTone(tone, 150)
    }
}
