/*
 * Edits a user profile loaded through AccountViewModel. Field values live in saveable state seeded
 * from state.profile and are handed to ProfileScreenContent inside a Scaffold. Boolean flags open
 * a photo bottom sheet, a date-of-birth picker, a country picker and a no-camera alert, all drawn
 * after the Scaffold. Photo choices go through activity-result launchers that pass a URI to
 * viewModel.setPhoto. Avatar, PickerField, SheetOption and CountryPickerDialog are the smaller
 * building blocks.
 */
package com.example.callblocker.ui

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.callblocker.R
import com.example.callblocker.data.CardStyle
import com.example.callblocker.data.CardTheme
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    state: ProfileUiState,
    viewModel: AccountViewModel,
    snackbar: SnackbarHostState,
    onBack: () -> Unit,
) {
    val profile = state.profile
    // Each field is keyed on profile, so when a different profile value arrives the saved text is
    // dropped and re-seeded from it, which discards unsaved edits. A null profile seeds empty
    // strings.
    val displayName = rememberSaveable(profile) { mutableStateOf(profile?.displayName ?: "") }
    // The date is held as ISO text such as "1990-05-17", and an empty string means no date is set.
    val dob = rememberSaveable(profile) { mutableStateOf(profile?.dateOfBirth?.toString() ?: "") }
    val city = rememberSaveable(profile) { mutableStateOf(profile?.city ?: "") }
    val country = rememberSaveable(profile) { mutableStateOf(profile?.country ?: "") }
    val callerNumber = rememberSaveable(profile) { mutableStateOf(profile?.callerNumber ?: "") }
    val callerCard = rememberSaveable(profile) { mutableStateOf(profile?.callerCardEnabled ?: false) }
    // With no profile, the card defaults to the GOLD theme and the CLASSIC style.
    val cardTheme = rememberSaveable(profile) { mutableStateOf(profile?.cardTheme ?: CardTheme.GOLD) }
    val cardStyle = rememberSaveable(profile) { mutableStateOf(profile?.cardStyle ?: CardStyle.CLASSIC) }
    // LocalDate.parse throws on text that is not ISO. The values this function writes come from
    // LocalDate.toString, so they parse back.
    val dobDate = dob.value.takeIf { it.isNotEmpty() }?.let { LocalDate.parse(it) }
    // These flags use rememberSaveable and survive rotation. showNoCamera uses plain remember and
    // is lost on a configuration change.
    val photoSheet = rememberSaveable { mutableStateOf(false) }
    val showDatePicker = rememberSaveable { mutableStateOf(false) }
    val showCountryPicker = rememberSaveable { mutableStateOf(false) }
    var showNoCamera by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // The URI is read once and kept, so the same value goes to the camera launcher and later to
    // setPhoto. TakePicture writes the image into that URI.
    val captureUri = remember { viewModel.captureUri }
    // TakePicture reports only success or failure, so the photo is stored only when ok is true.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) viewModel.setPhoto(captureUri)
    }
    // PickVisualMedia returns null when the user backs out, and that case is ignored.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        uri?.let { viewModel.setPhoto(it) }
    }
    // Keyed on Unit, this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadProfile() }
    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.photo_sheet_title)) },
            navigationIcon = { ProfileBackButton(onBack)() }) },
        snackbarHost = { SnackbarHost(snackbar) },
        content = { ProfileScreenContent(profile, state, viewModel, displayName, dobDate,
            showDatePicker, dob, city, showCountryPicker, country, cardTheme, cardStyle, callerNumber,
            callerCard, photoSheet, context)(it) }
    )
    // Drawn after the Scaffold, so the sheet sits above the form.
    if (photoSheet.value) {
        ModalBottomSheet(onDismissRequest = { photoSheet.value = false }) {
            Column(modifier = Modifier.navigationBarsPadding().padding(bottom = 16.dp),
                horizontalAlignment = Alignment.Start) {
                Text(stringResource(R.string.photo_sheet_title),
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.titleMedium)
                SheetOption(Icons.Default.Face, stringResource(R.string.photo_take)) {
                    // Each option closes the sheet before acting.
                    photoSheet.value = false
                    // launch throws ActivityNotFoundException when no app can take a picture. The
                    // flag then shows the alert below.
                    try { takePicture.launch(captureUri) }
                    catch (e: ActivityNotFoundException) { showNoCamera = true }
                }
                SheetOption(Icons.Default.Search, stringResource(R.string.photo_choose)) {
                    photoSheet.value = false
                    // ImageOnly limits the system picker to images.
                    pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
                // A null profile or hasPhoto false hides the remove option.
                if (profile?.hasPhoto == true) {
                    SheetOption(Icons.Default.Delete, stringResource(R.string.photo_remove),
                        isError = true) {
                        photoSheet.value = false
                        viewModel.removePhoto()
                    }
                }
            }
        }
    }
    if (showDatePicker.value) {
        // DatePicker works in UTC milliseconds, so the date is pinned to UTC midnight. For
        // example, 1990-05-17 is 7441 days after the epoch, which is 642902400000 ms.
        val initialMillis = dobDate?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli()
        // Years range from 1900 to the current year. The selectableDates check then blocks later
        // days within the current year.
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = initialMillis,
            yearRange = 1900..LocalDate.now().year,
            selectableDates = object : SelectableDates {
                // Each candidate day is UTC midnight, so today counts as selectable because its
                // midnight is no later than now.
                override fun isSelectableDate(utcTimeMillis: Long) =
                    utcTimeMillis <= System.currentTimeMillis()
            }
        )
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = {
                TextButton(onClick = {
                    datePickerState.selectedDateMillis?.let {
                        // Converting back through UTC returns the same calendar day that was
                        // chosen. A local zone could shift it by one day. With no selection, dob
                        // is left unchanged but the dialog still closes.
                        dob.value = Instant.ofEpochMilli(it)
                            .atZone(ZoneOffset.UTC).toLocalDate().toString()
                    }
                    showDatePicker.value = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { showDatePicker.value = false }) { Text("Cancel") } }
        ) { DatePicker(state = datePickerState) }
    }
    if (showCountryPicker.value) {
        // Stores the two-letter ISO code, not the display name, and closes the dialog.
        CountryPickerDialog(
            onPick = { code -> country.value = code; showCountryPicker.value = false },
            onDismiss = { showCountryPicker.value = false }
        )
    }
    if (showNoCamera) {
        AlertDialog(
            onDismissRequest = { showNoCamera = false },
            confirmButton = { TextButton(onClick = { showNoCamera = false }) { Text("OK") } },
            text = { Text("No camera app found.") }
        )
    }
}

/**
 * Shows the bitmap cropped to a circle, or else the initial letter on a primaryContainer circle.
 * The letter uses displayMedium at 96dp and larger and titleLarge below that.
 */
@Composable
fun Avatar(bitmap: ImageBitmap?, initial: Char, size: Dp, modifier: Modifier = Modifier) {
    if (bitmap != null) {
        Image(bitmap = bitmap, contentDescription = stringResource(R.string.photo_description),
            modifier = modifier.size(size).clip(CircleShape), contentScale = ContentScale.Crop)
    } else {
        Box(modifier = modifier.size(size).clip(CircleShape)
            .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center) {
            Text(initial.toString(), color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = if (size >= 96.dp) MaterialTheme.typography.displayMedium
                        else MaterialTheme.typography.titleLarge)
        }
    }
}

/** Disabled, bordered field that opens a picker on tap. A trailing clear
 *  button shows when [onClear] is provided. */
@Composable
internal fun PickerField(
    value: String,
    label: String,
    leadingIcon: @Composable () -> Unit,
    onOpen: () -> Unit,
    onClear: (() -> Unit)?
) {
    val scheme = MaterialTheme.colorScheme
    // Disabling the field keeps it from taking focus or opening a keyboard, so taps reach the
    // clickable modifier. The disabled colors are set to normal-looking tones so the field does
    // not appear greyed out.
    OutlinedTextField(
        value = value,
        onValueChange = {},
        enabled = false,
        label = { Text(label) },
        leadingIcon = leadingIcon,
        trailingIcon = onClear?.let { clear ->
            { IconButton(onClick = clear) { Text("\u00D7") } }
        },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        colors = OutlinedTextFieldDefaults.colors(
            disabledTextColor = scheme.onSurface,
            disabledBorderColor = scheme.outline,
            disabledLabelColor = scheme.onSurfaceVariant,
            disabledLeadingIconColor = scheme.onSurfaceVariant,
            disabledTrailingIconColor = scheme.onSurfaceVariant
        )
    )
}

/**
 * Builds one sheet row. The icon and label use the error color when isError is true and onSurface
 * otherwise. A transparent container lets the sheet background show through.
 */
@Composable
private fun SheetOption(icon: ImageVector, label: String, isError: Boolean = false, onClick: () -> Unit) {
    val tint = if (isError) MaterialTheme.colorScheme.error
        else MaterialTheme.colorScheme.onSurface
    ListItem(
        headlineContent = { SheetOptionLabel(label, tint)() },
        leadingContent = { Icon(icon, null, tint = tint) },
        modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 8.dp),
        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
}

/**
 * Lists every ISO country by its name in the default locale, sorted by that name and filtered by a
 * search box. Tapping a row calls onPick with the code. There is no confirm button, so onDismiss
 * is the only other way out.
 */
@Composable
private fun CountryPickerDialog(onPick: (String) -> Unit, onDismiss: () -> Unit) {
    // The search text is saveable, so it survives rotation while the dialog is open.
    var search by rememberSaveable { mutableStateOf("") }
    // Built once per dialog composition. Locale("", code).displayCountry gives the name in the
    // device's default locale.
    val countries = remember {
        Locale.getISOCountries().map { it to Locale("", it).displayCountry }
            .sortedBy { it.second }
    }
    val query = search
    // A blank query shows every country. Otherwise a row matches if its name contains the query or
    // its code equals it, ignoring case. For example, "de" matches Germany by code and Sweden and
    // Bangladesh by name.
    val shown = countries.filter {
        query.isBlank() || it.second.contains(query, ignoreCase = true) ||
            it.first.equals(query, ignoreCase = true)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Country") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Search") },
                    leadingIcon = { Icon(Icons.Default.Search, null) },
                    singleLine = true
                )
                // The list height is capped at 360dp so the dialog stays bounded, and the list
                // scrolls inside it.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    // Countries are keyed by their ISO code.
                    val keyOf: (Pair<String, String>) -> Any = { it.first }
                    // Rows index into the filtered list, so a tap passes the code of the row as it
                    // is currently filtered.
                    items(
                        shown.size,
                        CountryItemKey(keyOf, shown),
                        CountryItemContentType(CountryNoContentType, shown),
                    ) { i ->
                        ListItem(
                            headlineContent = { Text(shown[i].second) },
                            modifier = Modifier.clickable { onPick(shown[i].first) },
                            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                        )
                    }
                }
            }
        }
    )
}
