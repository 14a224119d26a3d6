package com.example.callblocker.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

/** Compose‑side rendering of [UiText]. */
@Composable
fun UiText.asString(): String = when (this) {
    is UiText.Res -> stringResource(id, *args.toTypedArray())
    is UiText.Plural -> LocalContext.current.resources
        .getQuantityString(id, count, count)
    is UiText.Raw -> text
}
