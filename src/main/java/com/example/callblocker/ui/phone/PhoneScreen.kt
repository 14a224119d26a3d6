/*
 * Builds a phone screen in Compose with two tabs, one for call-log entries and one for device
 * contacts, plus a floating button that opens a dialer keypad in a bottom sheet. Each tab shows
 * either its list or a permission prompt, depending on the flags in PhonePermissions. Lists and
 * callbacks come in from the caller. The screen keeps only UI state here: the selected tab, keypad
 * visibility, the typed number, the search query and each row's menu flag. Calls and contact
 * actions go back out through onCall and NumberActions. Recent and contact rows share PhotoAvatar,
 * which decodes contact photos on the IO dispatcher into a process-wide LRU cache keyed by photo
 * URI.
 */
package com.example.callblocker.ui.phone

import android.media.ToneGenerator
import android.provider.Settings
import android.text.format.DateUtils
import android.util.LruCache
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.callblocker.R
import com.example.callblocker.data.CallKind
import com.example.callblocker.data.PhoneContact
import com.example.callblocker.data.RecentCall
import com.example.callblocker.ui.EmptyState
import com.example.callblocker.ui.prettyNumber
import com.example.callblocker.ui.theme.LocalStatusColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cap on the raw keypad string, counting any '+'. Both the tap and the long-press paths check
 * length < 20 before appending, so the string stops growing at 20 characters.
 */
private const val MAX_DIGITS = 20

// Classic 3×4 keypad. The letter row for 0 shows the "+" that a long press on 0 types.
private val KEYS = listOf(
    "1" to "",     "2" to "ABC",  "3" to "DEF",
    "4" to "GHI",  "5" to "JKL",  "6" to "MNO",
    "7" to "PQRS", "8" to "TUV",  "9" to "WXYZ",
    "*" to "",     "0" to "+",    "#" to "",
)

// Decoded contact photos, keyed by photo URI, reused across recompositions.
private val thumbnails = LruCache<String, ImageBitmap>(200)

/**
 * Overlays the keypad sheet and its floating button on the tab content, since all three sit in one
 * Box. Every keypad callback first sets showKeypad to false and then forwards the raw typed
 * number.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhoneScreen(
    permissions: PhonePermissions,
    recents: List<RecentCall>,
    contacts: List<PhoneContact>,
    regionCode: String,
    onCall: (String) -> Unit,
    actions: NumberActions,
    onAllowCallLog: () -> Unit,
    onAllowContacts: () -> Unit,
) {
    // rememberSaveable keeps the tab across rotation and process recreation. The index is a
    // position in the tabs list below.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) } // 0 = Recents, 1 = Contacts
    // Saved as well, so an open keypad sheet reappears after a configuration change.
    var showKeypad by rememberSaveable { mutableStateOf(false) }
    // The order of this list fixes the tab indices. The branch below treats index 0 as recents and
    // any other index as contacts, so reordering the list would mismatch the labels and the
    // content.
    val tabs = listOf(R.string.phone_recents, R.string.phone_contacts)

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            TabRow(selectedTabIndex = selectedTab) {
                tabs.forEachIndexed { i, resId ->
                    Tab(
                        selected = selectedTab == i,
                        onClick = { selectedTab = i },
                        text = { Text(stringResource(resId)) },
                    )
                }
            }
            // Only index 0 shows recents, and every other value falls through to the contacts
            // branch.
            if (selectedTab == 0) {
                // Without call-log permission, the Allow button calls onAllowCallLog. The screen
                // does not re-check the flag itself; it changes only when the caller passes new
                // permissions.
                if (permissions.callLog) {
                    RecentsList(recents, regionCode, onCall, actions)
                } else {
                    EmptyState(
                        icon = painterResource(R.drawable.ic_history),
                        title = stringResource(R.string.phone_recents_permission_title),
                        subtitle = stringResource(R.string.phone_recents_permission),
                        actionLabel = stringResource(R.string.action_allow),
                        onAction = onAllowCallLog,
                    )
                }
            } else {
                if (permissions.contacts) {
                    // The new-contact row passes null, so no number is prefilled. The keypad path
                    // passes the typed number instead.
                    ContactsList(
                        contacts,
                        regionCode,
                        onCall,
                        { actions.onAddContact(null) },
                        actions.photoFor,
                    )
                } else {
                    EmptyState(
                        icon = painterResource(R.drawable.ic_shield_check),
                        title = stringResource(R.string.phone_contacts_permission_title),
                        subtitle = stringResource(R.string.phone_contacts_permission),
                        actionLabel = stringResource(R.string.action_allow),
                        onAction = onAllowContacts,
                    )
                }
            }
        }

        // Dialer FAB opens the keypad sheet.
        FloatingActionButton(
            onClick = { showKeypad = true },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp)
                .size(64.dp),
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
        ) {
            // The button has a plain glyph as text and no contentDescription of its own.
            Text("⌨", fontSize = 24.sp)
        }

        // The sheet state is remembered inside this if, so it is created fresh each time the sheet
        // opens. skipPartiallyExpanded makes the sheet open straight to full height.
        if (showKeypad) {
            ModalBottomSheet(
                onDismissRequest = { showKeypad = false },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            ) {
                // Closing the sheet removes Keypad from composition. Its saved number is then
                // discarded, so the next opening starts empty, and its tone generator is released.
                Keypad(
                    regionCode = regionCode,
                    onCall = { n -> showKeypad = false; onCall(n) },
                    onNewContact = { n -> showKeypad = false; actions.onAddContact(n) },
                    onAddToContact = { n -> showKeypad = false; actions.onExistingContact(n) },
                )
            }
        }
    }
}

/**
 * Holds the typed number as raw key characters (digits, '*', '#', '+') and formats it only for
 * display. Every callback receives the raw string, never the prettyNumber output.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Keypad(
    regionCode: String,
    onCall: (String) -> Unit,
    onNewContact: (String) -> Unit,
    onAddToContact: (String) -> Unit,
) {
    // The empty string means nothing has been typed; the backspace and the contact buttons key off
    // it.
    var number by rememberSaveable { mutableStateOf("") }
    // The returned DialTones lives as long as this Keypad composition, and its generator is
    // released on disposal.
    val dialTones = rememberDialTones()

    Column(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(start = 24.dp, end = 24.dp, bottom = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Display row + inline backspace
        Row(
            Modifier
                .fillMaxWidth()
                .height(72.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This 48dp placeholder mirrors the 48dp backspace box on the right, so the weighted
            // number text stays centred. The else branch below keeps the balance when there is no
            // backspace.
            Spacer(Modifier.size(48.dp))
            // The font size is chosen from the raw length, not the formatted one. For example, 14
            // typed characters give 24sp, while 13 still give 32sp; anything wider is ellipsized
            // on one line.
            Text(
                text = if (number.isEmpty()) "" else prettyNumber(number, regionCode),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineMedium.copy(
                    fontSize = if (number.length > 13) 24.sp else 32.sp,
                ),
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Tapping drops the last character and long-pressing clears the whole number. The
            // semantics block gives the glyph-only button a spoken label.
            if (number.isNotEmpty()) {
                val delDesc = stringResource(R.string.phone_delete)
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .combinedClickable(
                            onClick = { number = number.dropLast(1) },
                            onLongClick = { number = "" },
                        )
                        .semantics { contentDescription = delDesc },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "\u232b",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 24.sp,
                    )
                }
            } else {
                Spacer(Modifier.size(48.dp))
            }
        }

        // The fixed 40dp height keeps the key grid from shifting down when the contact buttons
        // appear after the first key.
        Row(
            Modifier
                .fillMaxWidth()
                .height(40.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // The keys never type spaces, so isNotBlank behaves like isNotEmpty here.
            if (number.isNotBlank()) {
                TextButton(onClick = { onNewContact(number) }) {
                    Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.size(6.dp))
                    Text(stringResource(R.string.contact_new))
                }
                TextButton(onClick = { onAddToContact(number) }) {
                    Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.size(6.dp))
                    Text(stringResource(R.string.contact_add_to))
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        // 3×4 digit grid
        KEYS.chunked(3).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // Only the 0 key gets a long-press, which appends '+' without a tone and without a
                // '0'. The other keys pass a null long-press, so they respond to taps only.
                row.forEach { (digit, letters) ->
                    // '0' long-press → '+' (international code shortcut)
                    val longClick: (() -> Unit)? = if (digit == "0") {
                        { if (number.length < MAX_DIGITS) number += "+" }
                    } else null
                    // The tone plays before the length check. At 20 characters a key still sounds
                    // but adds nothing.
                    val clickAction = {
                        dialTones.play(digit)
                        if (number.length < MAX_DIGITS) number += digit
                    }
                    // Clipping before combinedClickable keeps the touch ripple inside the 76dp
                    // circle.
                    Surface(
                        modifier = Modifier
                            .padding(6.dp)
                            .size(76.dp)
                            .clip(CircleShape)
                            .combinedClickable(onClick = clickAction, onLongClick = longClick),
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.surfaceContainerHigh,
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            Text(
                                text = digit,
                                style = MaterialTheme.typography.headlineSmall,
                                fontSize = 30.sp,
                            )
                            // The 1, * and # keys have empty letter strings, so they show only the
                            // digit.
                            if (letters.isNotEmpty()) {
                                Text(
                                    text = letters,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
        }

        // The call button below ignores taps while the number is empty or blank. Otherwise it
        // passes the raw string, '+' included, to onCall, which also closes the sheet.
        Spacer(Modifier.height(16.dp))

        // Call button
        FloatingActionButton(
            onClick = { if (number.isNotBlank()) onCall(number) },
            modifier = Modifier.size(72.dp),
            containerColor = CALL_GREEN,
            contentColor = Color.White,
            shape = CircleShape,
        ) {
            Icon(Icons.Default.Call, contentDescription = stringResource(R.string.phone_call), modifier = Modifier.size(32.dp))
        }
    }
}

/**
 * Shows an empty state and returns early when there are no calls. The 96dp bottom padding equals
 * the floating button's 64dp plus 16dp of padding on each side, so the last row can scroll clear
 * of it.
 */
@Composable
private fun RecentsList(
    recents: List<RecentCall>,
    regionCode: String,
    onCall: (String) -> Unit,
    actions: NumberActions,
) {
    if (recents.isEmpty()) {
        EmptyState(
            icon = painterResource(R.drawable.ic_history),
            title = stringResource(R.string.phone_recents_empty_title),
            subtitle = stringResource(R.string.phone_recents_empty),
        )
        return
    }
    LazyColumn(contentPadding = PaddingValues(top = 8.dp, bottom = 96.dp)) {
        // LazyColumn requires item keys to be unique, so each call id must appear only once in
        // recents.
        items(recents.size, key = { recents[it].id }) { i ->
            RecentRow(recents[i], regionCode, onCall, actions)
        }
    }
}

// One call-log entry: direction symbol, call type and relative time, tap to call back.
@Composable
private fun RecentRow(
    call: RecentCall,
    regionCode: String,
    onCall: (String) -> Unit,
    actions: NumberActions,
) {
    val scheme = MaterialTheme.colorScheme
    val status = LocalStatusColors.current
    // A number that formats to blank is shown as the private-number label. Callability is decided
    // from the raw call.number, not from this display text.
    val number = prettyNumber(call.number, regionCode)
        .ifBlank { stringResource(R.string.history_private_number) }
    // The destructuring yields a symbol, a label resource and a tint. Incoming, missed and
    // rejected calls share the same arrow and differ only in tint and label.
    val (direction, label, tint) = when (call.kind) {
        CallKind.INCOMING -> Triple("↙", R.string.call_incoming, status.trusted)
        CallKind.OUTGOING -> Triple("↗", R.string.call_outgoing, scheme.primary)
        CallKind.MISSED   -> Triple("↙", R.string.call_missed, status.missed)
        CallKind.REJECTED -> Triple("↙", R.string.call_rejected, scheme.error)
        CallKind.BLOCKED  -> Triple("⊘", R.string.call_blocked, scheme.error)
        CallKind.OTHER    -> Triple("•", R.string.call_other,   scheme.onSurfaceVariant)
    }
    // This one flag gates tap-to-call, the block-state lookup, the app photo and the trailing
    // buttons.
    val callable = call.number.isNotBlank()
    // Private numbers skip the lookup and count as not blocked.
    val blockState = if (callable) actions.state(call.number) else BlockState.NONE
    // A plain remember, so an open overflow menu is not restored after a configuration change. It
    // is passed down so the menu items can close it.
    val expanded = remember { mutableStateOf(false) }
    // A call with no name gives the avatar the letter '#'. PhotoAvatar shows a person icon for
    // that, because '#' is not a letter.
    ListItem(
        headlineContent = {
            RecentRowContent(call, number, blockState, scheme, status)
        },
        modifier = Modifier.clickable(enabled = callable) { onCall(call.number) },
        overlineContent = null,
        supportingContent = {
            Column(horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("$direction ", color = tint, fontSize = 16.sp)
                    // getRelativeTimeSpanString measures from the current time when the row
                    // composes. The text changes only when the row recomposes.
                    Text(
                        text = "${stringResource(label)} · ${DateUtils.getRelativeTimeSpanString(call.date)}",
                        color = if (call.kind == CallKind.MISSED) status.missed
                                else scheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        leadingContent = {
            PhotoAvatar(
                photoUri = call.photoUri,
                letter = (call.name ?: "#").first().uppercaseChar(),
                size = 44.dp,
                blocked = blockState != BlockState.NONE,
                bitmap = if (callable) actions.photoFor(call.number) else null,
            )
        },
        trailingContent = {
            RecentRowTrailing(callable, onCall, call, actions, blockState, expanded)
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

/**
 * Filters contacts on every recomposition. A contact matches if its name contains the query,
 * ignoring case, or if its number's digits contain the query's digits. For example, the query "55
 * 12" gives "5512" and matches any number whose digits include that run. A query with one digit,
 * or none, such as "ann" or "a5", matches by name only.
 */
@Composable
private fun ContactsList(
    contacts: List<PhoneContact>,
    regionCode: String,
    onCall: (String) -> Unit,
    onNewContact: () -> Unit,
    appPhotoFor: (String) -> ImageBitmap?,
) {
    var query by rememberSaveable { mutableStateOf("") }
    // Digits of the query, computed once; number matching needs at least two of them.
    val queryDigits = query.filter { it.isDigit() }
    // A blank query skips filtering and shows the full list.
    val filtered = if (query.isBlank()) contacts else contacts.filter {
        it.name.contains(query, ignoreCase = true) ||
            (queryDigits.length >= 2 && it.number.filter { c -> c.isDigit() }.contains(queryDigits))
    }
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            placeholder = { Text(stringResource(R.string.phone_search_contacts)) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
        )
        // The message sits above the list, and the new-contact row is still shown below it.
        if (filtered.isEmpty()) {
            Text(
                stringResource(R.string.phone_no_contacts),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        LazyColumn(contentPadding = PaddingValues(bottom = 96.dp)) {
            // Always the first row.
            item(key = "new-contact") {
                NewContactRow(onNewContact)
            }
            // Combining id and number keeps the keys distinct when one contact id appears with
            // several numbers. LazyColumn still needs every id-number pair to be unique.
            items(filtered.size, key = { "${filtered[it].id}-${filtered[it].number}" }) { i ->
                val c = filtered[i]
                // Blank numbers skip the app-photo lookup and pass null.
                ContactRow(c, regionCode, onCall,
                    if (c.number.isNotBlank()) appPhotoFor(c.number) else null)
            }
        }
    }
}

// Shows the contact photo (loaded off the main thread and cached) when one exists, otherwise
// the initial letter or a person icon. A blocked number gets a block icon instead; when an
// app photo is supplied it is shown with a small app badge in the corner.
@Composable
private fun PhotoAvatar(
    photoUri: String?,
    letter: Char,
    size: Dp,
    blocked: Boolean = false,
    bitmap: ImageBitmap? = null,
) {
    // An app bitmap wins over the contact photo, and the blocked icon wins over both.
    val context = LocalContext.current
    // The initial value reads the cache, so a cached photo shows on the first frame. Keying on
    // photoUri restarts the loader when a recycled row gets a different URI.
    val thumb by produceState<ImageBitmap?>(
        initialValue = photoUri?.let { thumbnails.get(it) },
        key1 = photoUri,
    ) {
        // Nothing loads without a URI or when the cache already supplied the bitmap.
        if (photoUri == null || value != null) return@produceState
        // The size is passed as the dp float, for example 44f for the 44.dp rows, not as pixels.
        val loaded = withContext(Dispatchers.IO) { loadContactThumbnail(size.value, context, photoUri) }
        // Only successful decodes are cached. A null result is not stored, so loading is tried
        // again the next time the producer runs for that URI.
        if (loaded != null) thumbnails.put(photoUri, loaded)
        value = loaded
    }
    val scheme = MaterialTheme.colorScheme
    Box(Modifier.size(size), contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(if (blocked) scheme.errorContainer else scheme.primaryContainer)
                .then(if (blocked) Modifier.border(2.dp, scheme.error, CircleShape) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            // The app-supplied bitmap takes precedence over the decoded contact thumbnail.
            val displayed = bitmap ?: thumb
            // The branches are checked in order: blocked, then any bitmap, then a letter, then the
            // person icon. For example, a '#' with no photo falls through to the icon.
            when {
                blocked -> Icon(
                    painterResource(R.drawable.ic_block), contentDescription = null,
                    modifier = Modifier.size(size * 0.5f),
                    tint = scheme.onErrorContainer,
                )
                displayed != null -> Image(
                    bitmap = displayed,
                    contentDescription = null,
                    modifier = Modifier.size(size).clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
                letter.isLetter() -> Text(
                    letter.toString(),
                    color = scheme.onPrimaryContainer,
                    style = MaterialTheme.typography.titleLarge,
                )
                else -> Icon(
                    Icons.Default.Person, contentDescription = null,
                    modifier = Modifier.size(size * 0.55f),
                    tint = scheme.onPrimaryContainer,
                )
            }
        }
        // The badge sits at the bottom-end of the outer box, overlapping the circle. It is 0.38 of
        // the avatar with an icon of 0.24, so a 44dp avatar gets about a 16.7dp badge and a 10.6dp
        // icon.
        if (bitmap != null && !blocked) {
            Box(
                modifier = Modifier.align(Alignment.BottomEnd)
                    .size(size * 0.38f)
                    .clip(CircleShape)
                    .background(APP_BADGE_BG)
                    .border(1.5.dp, scheme.surface, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painterResource(R.drawable.ic_shield_check),
                    contentDescription = stringResource(R.string.uses_call_blocker),
                    modifier = Modifier.size(size * 0.24f),
                    tint = APP_BADGE_FG,
                )
            }
        }
    }
}

// Fixed colour of the keypad call button, independent of the theme.
private val CALL_GREEN = Color(0xFF1B8A3A)

// Fixed colours of the app badge on avatars, independent of the theme.
private val APP_BADGE_BG = Color(0xFF06231B)
private val APP_BADGE_FG = Color(0xFF3DFF9A)

// Keypad tones, gated on the system "Audible touch tones" setting. The ToneGenerator is
// released when the keypad leaves composition.
@Composable
private fun rememberDialTones(): DialTones {
    // remember runs its block once per composition. The setting is therefore read when the keypad
    // opens, and a change made while it is open is not seen.
    val context = LocalContext.current
    val tones = remember {
        // Respect the system "Audible touch tones" setting.
        val enabled = Settings.System.getInt(
            context.contentResolver, Settings.System.DTMF_TONE_WHEN_DIALING, 1,
        ) == 1
        // A failing ToneGenerator constructor is caught, leaving the generator null. The volume of
        // 80 is on ToneGenerator's 0–100 scale.
        val generator = if (enabled) runCatching {
            ToneGenerator(android.media.AudioManager.STREAM_DTMF, 80)
        }.getOrNull() else null
        // The generator is kept alongside DialTones so disposal can release it directly.
        DialTones(generator, enabled) to generator
    }
    // With the Unit key the effect is set up once, and release happens only when rememberDialTones
    // leaves composition.
    DisposableEffect(Unit) { onDispose { tones.second?.release() } }
    return tones.first
}

// Call-back button and the overflow menu of one recent call; none for a private number.
@Composable
private fun RecentRowTrailing(
    callable: Boolean,
    onCall: (String) -> Unit,
    call: RecentCall,
    actions: NumberActions,
    blockState: BlockState,
    expanded: MutableState<Boolean>,
) {
    // Private numbers get neither a call-back button nor a menu.
    if (!callable) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { onCall(call.number) }) {
            Icon(Icons.Default.Call, contentDescription = stringResource(R.string.phone_call))
        }
        // The Box anchors the DropdownMenu to the overflow button. The menu items receive expanded
        // so they can close the menu.
        Box {
            IconButton(onClick = { expanded.value = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.phone_more))
            }
            DropdownMenu(expanded.value, onDismissRequest = { expanded.value = false }) {
                RecentMenuItems(call, actions, blockState, expanded)
            }
        }
    }
}

/**
 * The fixed first row of the contacts list. Here onNewContact is the caller's lambda that adds a
 * contact with no number.
 */
@Composable
private fun NewContactRow(onNewContact: () -> Unit) {
    ListItem(
        headlineContent = { Text(stringResource(R.string.contact_new)) },
        modifier = Modifier.clickable(onClick = onNewContact),
        leadingContent = { Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(44.dp)) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

// One device contact: photo or initial, name and number; tap to call.
@Composable
private fun ContactRow(
    contact: PhoneContact,
    regionCode: String,
    onCall: (String) -> Unit,
    appPhoto: ImageBitmap?,
) {
    // A blank number disables the tap. The avatar letter is the name's first character, or '#' for
    // an empty name; a non-letter first character shows the person icon.
    ListItem(
        headlineContent = { Text(contact.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        modifier = Modifier.clickable(enabled = contact.number.isNotBlank()) { onCall(contact.number) },
        supportingContent = { Text(prettyNumber(contact.number, regionCode)) },
        leadingContent = {
            PhotoAvatar(contact.photoUri, contact.name.firstOrNull() ?: '#', 44.dp, bitmap = appPhoto)
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}
