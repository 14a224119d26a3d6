/*
 * Renders the profile screen from state owned by the caller. While no profile is present it shows
 * a spinner, or an error with a retry button; once a profile exists it lays out a scrolling edit
 * form. Every field reads and writes the MutableState holders passed to the constructor, so edits
 * change caller-owned state and trigger recomposition. Nothing is stored until the save button
 * hands all current values to AccountViewModel.saveProfile. The picker fields and the photo button
 * only set caller-owned flags to true, and the card preview reflects unsaved values as they are
 * typed.
 */
package com.example.callblocker.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.callblocker.R
import com.example.callblocker.data.CardStyle
import com.example.callblocker.data.CardTheme
import com.example.callblocker.data.Profile
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

// Scaffold content of the profile screen: a loading / retry state while no profile is
// loaded, otherwise the editable profile form with the caller card settings.
internal class ProfileScreenContent(
    private val profile: Profile?,
    private val uiState: ProfileUiState,
    private val viewModel: AccountViewModel,
    private val nameState: MutableState<String>,
    private val dob: LocalDate?,
    private val datePickerState: MutableState<Boolean>,
    private val dobTextState: MutableState<String>,
    private val cityState: MutableState<String>,
    private val countryPickerState: MutableState<Boolean>,
    private val countryState: MutableState<String>,
    private val cardThemeState: MutableState<CardTheme>,
    private val cardStyleState: MutableState<CardStyle>,
    private val callerNumberState: MutableState<String>,
    private val cardEnabledState: MutableState<Boolean>,
    private val photoSheetState: MutableState<Boolean>,
    private val context: Context,
) {
    /**
     * The operator form lets the instance be called like a composable function with the scaffold's
     * inner padding. It renders exactly one of two layouts: the placeholder branch for a null
     * profile, or the full form.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Both placeholder states are centred in the padded area. Which one appears depends only
        // on uiState.loading, so an error shows only once loading has finished.
        if (profile == null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                if (uiState.loading) {
                    CircularProgressIndicator()
                } else {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Copying the error into a local value lets Kotlin smart-cast it to
                        // non-null for the asString call, which it cannot do directly on a
                        // property of another class.
                        val e = uiState.error
                        if (e != null) {
                            Text(
                                e.asString(),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        Button(
                            onClick = remember(viewModel) {
                                RetryProfileLoad(viewModel)
                            },
                            content = { Text(stringResource(R.string.action_retry)) },
                        )
                    }
                }
            }
            // Returning here keeps the form from composing without a profile, and lets the
            // compiler treat profile as non-null in the rest of the function.
            return
        }

        // The modifier order matters here. Scaffold padding comes first, then imePadding so the
        // keyboard does not cover the focused field, then the scroll. The inner 24/8 dp padding is
        // applied inside the scroll, so it moves with the content instead of staying fixed.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Box(contentAlignment = Alignment.BottomEnd) {
                // The avatar initial comes from the trimmed display name, or from the email when
                // the name is blank. For example, "  ada " gives 'A', and a blank name with
                // "zoe@host" gives 'Z'. Taps are ignored while a photo operation is busy.
                Avatar(
                    uiState.photo,
                    (if (nameState.value.isBlank()) profile.email else nameState.value.trim()).first().uppercaseChar(),
                    128.dp,
                    Modifier.clickable(enabled = !uiState.photoBusy) { photoSheetState.value = true },
                )
                // While busy, a translucent scrim with a spinner replaces the edit button, leaving
                // no control that opens the photo sheet.
                if (uiState.photoBusy) {
                    Box(
                        modifier = Modifier
                            .size(128.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.4f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                } else {
                    FilledIconButton(
                        onClick = { photoSheetState.value = true },
                        content = { Icon(Icons.Default.Edit, stringResource(R.string.photo_change)) },
                    )
                }
            }
            Text(
                profile.email,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Input longer than 50 characters is rejected as a whole rather than truncated.
            // Pasting text that would make 51 characters leaves the previous value unchanged.
            OutlinedTextField(
                value = nameState.value,
                onValueChange = {
                    if (it.length <= 50) {
                        nameState.value = it
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.field_display_name)) },
                leadingIcon = { Icon(Icons.Default.Person, null) },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = ImeAction.Next,
                ),
                singleLine = true,
            )
            // The date is formatted in the device locale's long style. With no date, the field
            // shows an empty string.
            val dobText = dob?.format(
                DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG),
            )
            // The clear action is passed only when a date exists; passing null offers none.
            // Clearing writes an empty string into dobTextState, while dob itself is a constructor
            // value that this class only reads.
            PickerField(
                dobText ?: "",
                stringResource(R.string.field_date_of_birth),
                { Icon(Icons.Default.DateRange, null) },
                { datePickerState.value = true },
                if (dob != null) {
                    { dobTextState.value = "" }
                } else {
                    null
                },
            )
            // This field has the same reject-whole-edit rule as the name field, with an
            // 80-character limit.
            OutlinedTextField(
                value = cityState.value,
                onValueChange = {
                    if (it.length <= 80) {
                        cityState.value = it
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.field_city)) },
                leadingIcon = { Icon(Icons.Default.LocationOn, null) },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = ImeAction.Done,
                ),
                singleLine = true,
            )
            // The field shows countryName's result for the stored value, or the stored string
            // itself when countryName returns null. It can be cleared whenever the value is
            // non-empty.
            PickerField(
                countryName(countryState.value) ?: countryState.value,
                stringResource(R.string.field_country),
                { Icon(Icons.Default.Place, null) },
                { countryPickerState.value = true },
                if (countryState.value.isNotEmpty()) {
                    { countryState.value = "" }
                } else {
                    null
                },
            )
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    stringResource(R.string.profile_card_section),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    stringResource(R.string.profile_card_detail),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The preview takes the live, unsaved state values, so colour, style, name and city
            // changes appear before saving. The photo comes from uiState instead.
            CallerCardPreview(
                nameState.value,
                cityState.value,
                uiState.photo,
                cardEnabledState.value,
                cardThemeState.value,
                cardStyleState.value,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.card_preview_hint),
                    modifier = Modifier.weight(1.0f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(
                    onClick = {
                        // The preview is drawn over other apps, so the overlay permission is needed first.
                        if (Settings.canDrawOverlays(context)) {
                            viewModel.previewCard(
                                nameState.value,
                                cityState.value,
                                cardThemeState.value,
                                cardStyleState.value,
                            )
                        } else {
                            // Without the overlay permission, the tap opens the system
                            // overlay-permission screen for this app's package through a
                            // "package:" URI. The preview is not shown on that tap, so the user
                            // must come back and tap again.
                            context.startActivity(
                                Intent(
                                    "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                                    Uri.parse("package:" + context.packageName),
                                ),
                            )
                        }
                    },
                    content = { Text(stringResource(R.string.card_preview_show)) },
                )
            }
            Text(
                stringResource(R.string.card_colour),
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.labelLarge,
            )
            // Both pickers write their selection straight into the caller's state. That change
            // alone is enough to mark the form as changed once it differs from the stored profile.
            CardThemePicker(cardThemeState.value) {
                cardThemeState.value = it
            }
            Text(
                stringResource(R.string.card_style),
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.labelLarge,
            )
            CardStylePicker(cardStyleState.value) {
                cardStyleState.value = it
            }
            // The 20-character limit rejects longer edits whole. The phone keyboard type only
            // changes the keyboard shown; the value itself is not filtered.
            OutlinedTextField(
                value = callerNumberState.value,
                onValueChange = {
                    if (it.length <= 20) {
                        callerNumberState.value = it
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.field_caller_number)) },
                leadingIcon = { Icon(Icons.Default.Phone, null) },
                supportingText = { Text(stringResource(R.string.caller_number_hint)) },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                    imeAction = ImeAction.Done,
                ),
                singleLine = true,
            )
            // Making the whole row toggleable gives it one large tap target that accessibility
            // services announce as a switch. The Switch gets a null onCheckedChange so it does not
            // handle clicks itself, and one tap flips the value once.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = cardEnabledState.value,
                        role = Role.Switch,
                        onValueChange = { cardEnabledState.value = it },
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.profile_card_switch),
                    modifier = Modifier.weight(1.0f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Switch(
                    checked = cardEnabledState.value,
                    onCheckedChange = null,
                )
            }
            // The same uiState error also appears in the form, so a failed save is shown under the
            // fields.
            val e = uiState.error
            if (e != null) {
                Text(
                    e.asString(),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Saving is only offered when something differs from the stored profile.
            val dirty = (
                callerNumberState.value.trim() != profile.callerNumber ||
                    cardEnabledState.value != profile.callerCardEnabled ||
                    cardThemeState.value != profile.cardTheme ||
                    cardStyleState.value != profile.cardStyle ||
                    nameState.value.trim() != profile.displayName ||
                    dob != profile.dateOfBirth ||
                    cityState.value.trim() != profile.city ||
                    countryState.value != profile.country
                ) &&
                !uiState.saving
            // The change check trims name, city and caller number before comparing, so "Ada "
            // against a stored "Ada" still leaves the button disabled. Country and date are
            // compared as they are. The button is also disabled while a save is running, which
            // blocks a second submit. The values passed to saveProfile are the raw, untrimmed
            // state.
            Button(
                onClick = {
                    viewModel.saveProfile(
                        nameState.value,
                        dob,
                        cityState.value,
                        countryState.value,
                        callerNumberState.value,
                        cardEnabledState.value,
                        cardThemeState.value,
                        cardStyleState.value,
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = dirty,
                content = {
                    if (uiState.saving) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                    else Text(stringResource(R.string.action_save))
                },
            )
            // This is a small footer row: a 14 dp lock icon followed by the privacy note, both in
            // the muted onSurfaceVariant colour.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.Lock,
                    null,
                    Modifier.size(14.dp),
                    MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    stringResource(R.string.profile_private_note),
                    modifier = Modifier.padding(start = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
