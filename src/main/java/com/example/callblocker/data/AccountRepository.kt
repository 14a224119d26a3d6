package com.example.callblocker.data

import android.util.Base64
import com.example.callblocker.data.remote.Account
import com.example.callblocker.data.remote.ApiClient
import com.example.callblocker.data.remote.ApiException
import com.example.callblocker.data.remote.TokenStore
import com.example.callblocker.domain.PhoneNumberNormalizer
import com.example.callblocker.domain.RuleType
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Account, profile, caller-card, reporting and rule backup calls against the API.
 *
 * Authenticated calls go through [authed], which refreshes an expired access token
 * once and retries.
 */
class AccountRepository(
    internal val api: ApiClient,
    private val tokens: TokenStore,
    private val rules: RuleRepository,
    private val photoCache: ProfilePhotoCache,
    private val normalizer: PhoneNumberNormalizer,
    private val settings: SettingsRepository,
    /** Cleared on sign-out together with [photoCache]. */
    val callerPhotoCache: CallerPhotoCache,
) {
    val account: Flow<Account?> = tokens.account
    val lastSyncAt: Flow<Long?> = tokens.lastSyncAt
    val isSignedIn: Flow<Boolean> = SignedInFlow(tokens.account)

    /** Serialises refreshes, so concurrent calls that hit an expired access token
     *  do not each spend the refresh token. */
    private val refreshLock = Mutex()

    // ---- Authentication (no token yet) ---------------------------------------

    /** Creates the account; [verifyEmail] confirms it and starts the session. */
    suspend fun register(email: String, password: String) {
        // Registration does not start a session. Tokens arrive only from verifyEmail.
        api.request(
            "POST",
            "auth/register",
            JSONObject().put("email", email).put("password", password),
        )
    }

    suspend fun resendCode(email: String) {
        api.request("POST", "auth/resend-code", JSONObject().put("email", email))
    }

    /** Confirms the code and starts a session with the tokens the server returns. */
    suspend fun verifyEmail(email: String, code: String, password: String) {
        val response = api.request(
            "POST",
            "auth/verify-email",
            JSONObject().put("email", email).put("code", code).put("password", password),
        )
        startSession(response)
    }

    suspend fun signIn(email: String, password: String) {
        val response = api.request(
            "POST",
            "auth/login",
            JSONObject().put("email", email).put("password", password),
        )
        startSession(response)
    }

    /** Starts a password reset for [email]. */
    suspend fun requestPasswordReset(email: String) {
        api.request("POST", "auth/password-reset", JSONObject().put("email", email))
    }

    suspend fun confirmPasswordReset(email: String, code: String, newPassword: String) {
        api.request(
            "POST",
            "auth/password-reset/confirm",
            JSONObject()
                .put("email", email)
                .put("code", code)
                .put("new_password", newPassword),
        )
    }

    /** Revokes the refresh token on the server and forgets the session locally. */
    suspend fun signOut() {
        // The local session is forgotten whether or not the revocation reaches the server.
        try {
            // With no refresh token there is nothing to revoke, so no request is sent and the
            // block yields null.
            authed { access ->
                val refresh = tokens.refresh() ?: return@authed null
                api.request("POST", "auth/logout", JSONObject().put("refresh", refresh), access)
            }
        } catch (ignored: ApiException) {
            // A failed revocation does not stop the local sign-out below.
        } finally {
            // This runs after any outcome, including errors other than ApiException, which still
            // propagate once the local state is cleared.
            tokens.clear()
            photoCache.clear()
            callerPhotoCache.clear()
        }
    }

    /** Deletes the account on the server, then clears the local session and the
     *  cached profile and caller photos. */
    suspend fun deleteAccount(password: String) {
        authed { access ->
            api.request("POST", "me/delete", JSONObject().put("password", password), access)
        }
        // Local state is cleared only after the server confirms the deletion. A failed request
        // leaves the user signed in.
        tokens.clear()
        photoCache.clear()
        callerPhotoCache.clear()
    }

    // ---- Community reporting -------------------------------------------------

    /**
     * Reports [canonicalNumber].
     *
     * @return the number's report total now on record.
     */
    suspend fun reportAiNumber(canonicalNumber: String): Int {
        val response = authed { access ->
            api.request("POST", "reports", JSONObject().put("number", canonicalNumber), access)
        }
        // optInt yields 0 when the response has no "reports" field.
        return response.optInt("reports")
    }

    // ---- Profile -------------------------------------------------------------

    suspend fun profile(): Profile {
        val response = authed { access -> api.request("GET", "me", null, access) }
        return parseProfile(response)
    }

    suspend fun updateProfile(
        displayName: String,
        dateOfBirth: java.time.LocalDate?,
        city: String,
        country: String,
        callerNumber: String,
        callerCardEnabled: Boolean,
        cardTheme: CardTheme,
        cardStyle: CardStyle,
    ): Profile {
        // A non-empty caller number is normalised for the user's region; if that
        // fails it is sent as typed.
        val given = callerNumber.trim()
        // An empty or whitespace-only number is sent as "", not normalised.
        val stored = if (given.isEmpty()) {
            ""
        } else {
            normalizer.normalize(given, settings.regionCode()) ?: given
        }

        val body = JSONObject()
            .put("display_name", displayName.trim())
            .put("date_of_birth", dateOfBirth?.toString() ?: JSONObject.NULL)
            .put("city", city.trim())
            .put("country", country)
            .put("caller_number", stored)
            .put("caller_card_enabled", callerCardEnabled)
            .put("card_theme", cardTheme.key)
            .put("card_style", cardStyle.key)
        val response = authed(UpdateProfileRequest(this, body))
        return parseProfile(response)
    }

    /** Uploads the picture and caches the same bytes under the new photo version. */
    suspend fun uploadPhoto(jpeg: ByteArray): Profile {
        val response = authed { access ->
            api.upload("PUT", "me/photo", jpeg, "image/jpeg", access)
        }
        val profile = parseProfile(response)
        // The bytes are cached under the version the server returned for this upload. The cached
        // copy therefore matches the next photo() call and causes no download.
        photoCache.write(jpeg, profile.photoVersion)
        return profile
    }

    suspend fun removePhoto(): Profile {
        val response = authed { access -> api.request("DELETE", "me/photo", null, access) }
        val profile = parseProfile(response)
        photoCache.clear()
        return profile
    }

    /** The account picture, fetched at most once per photo version. */
    suspend fun photo(profile: Profile): ByteArray? {
        // No photo on the server means any cached copy is stale, so it is dropped.
        if (!profile.hasPhoto) {
            photoCache.clear()
            return null
        }
        photoCache.read(profile.photoVersion)?.let { return it }

        val bytes = authed(PhotoDownloadRequest(this))
        photoCache.write(bytes, profile.photoVersion)
        return bytes
    }

    val captureFile: File
        get() = photoCache.captureFile

    // ---- Caller cards --------------------------------------------------------

    /**
     * The picture of anyone in [canonicalNumbers] who is a cardholder, keyed by number.
     * All numbers go in a single request.
     */
    suspend fun callerPhotos(canonicalNumbers: Collection<String>): Map<String, ByteArray> {
        val response = authed { access ->
            api.request(
                "POST",
                "caller-photos",
                JSONObject().put("numbers", JSONArray(canonicalNumbers.toList())),
                access,
            )
        }
        // Numbers with no entry, or whose photo is missing, undecodable or empty, are left out of
        // the map. A missing "photos" object yields an empty map.
        val photos = response.optJSONObject("photos") ?: return emptyMap()
        return photos.keys().asSequence().mapNotNull { number ->
            val encoded = photos.optJSONObject(number)?.optString("photo").orEmpty()
            runCatching { Base64.decode(encoded, Base64.DEFAULT) }.getOrNull()?.takeIf { it.isNotEmpty() }?.let {
                number to it
            }
        }.toMap()
    }

    /** The full card for one number, or `null` if that account is not a cardholder. */
    suspend fun callerCard(canonicalNumber: String): CallerCard? {
        val response = try {
            authed { access ->
                api.request(
                    "POST",
                    "caller-card",
                    JSONObject().put("number", canonicalNumber),
                    access,
                )
            }
        } catch (error: ApiException) {
            // `no_card` is the ordinary case -- most of the world has no card.
            if (error.code == "no_card") {
                // Only no_card maps to null. Every other API error, including signed_out, is
                // rethrown.
                return null
            }
            throw error
        }
        val encoded = response.optString("photo")
        // org.json's optString returns the text "null" for a JSON null, so that text is treated as
        // no photo.
        val photo = encoded.takeIf { it.isNotBlank() && encoded != "null" }
            ?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() }

        return CallerCard(
            displayName = response.optString("display_name"),
            city = response.optString("city"),
            verified = response.optBoolean("verified"),
            photo = photo,
            theme = CardTheme.of(response.optString("theme")),
            style = CardStyle.of(response.optString("style")),
        )
    }

    // ---- Backup and restore --------------------------------------------------

    /** What the account holds: the revision it is at and its rule snapshot. */
    suspend fun fetchBackup(): BackupInfo =
        parseBackup(authed { access -> api.request("GET", "rules", null, access) })

    /** Sends this device's rules against [baseRevision]; without it, the last synced
     *  revision is used. Throws [BackupConflict] when the account has moved past that
     *  revision, carrying what the account holds now. */
    suspend fun backUp(baseRevision: Long? = null): Long {
        val snapshot = rules.snapshot()
        // With no revision passed and none recorded, base is null, and org.json's put with a null
        // value leaves "base_revision" out of the body.
        val base = baseRevision ?: tokens.lastRevision.first()
        val body = JSONObject()
            .put("base_revision", base)
            .put("strict_mode", snapshot.strictMode)
            .put("block_hidden", snapshot.blockHidden)
            .put("block_international", snapshot.blockInternational)
            .put("rules", JSONArray(snapshot.rules.map { ruleToJson(it) }))

        val response = try {
            authed(BackUpRulesRequest(this, body))
        } catch (error: ApiException) {
            // Only a revision_conflict is turned into BackupConflict. Any other API error
            // propagates as is.
            if (error.code != "revision_conflict") throw error
            // getJSONObject throws a JSONException if a conflict response has no "current" object,
            // so that case surfaces as that exception, not as BackupConflict.
            val current = error.body.getJSONObject("current")
            throw BackupConflict(parseBackup(current))
        }
        val revision = response.getLong("revision")
        // The revision is recorded only after the server accepts the upload. A conflict or error
        // leaves the last synced revision as it was.
        tokens.recordSync(revision)
        return revision
    }

    /** Overwrites the local list with [backup] (or with whatever the account holds now,
     *  when no snapshot already in hand is supplied). Returns how many rules came down. */
    suspend fun restore(backup: BackupInfo? = null): Int {
        val info = backup ?: fetchBackup()
        // If replacing the local rules throws, the revision below is not recorded.
        rules.replaceAll(info.snapshot)
        tokens.recordSync(info.revision)
        return info.snapshot.rules.size
    }

    // ---- Session plumbing ----------------------------------------------------

    internal suspend fun startSession(response: JSONObject) {
        // getJSONObject and getString throw on a missing field, so a malformed response never
        // stores a partial session.
        val user = response.getJSONObject("user")
        tokens.signIn(
            Account(user.getString("id"), user.getString("email")),
            response.getString("access"),
            response.getString("refresh"),
        )
    }

    /**
     * Runs [call] with the current access token, and -- if the server says it has expired
     * -- trades the refresh token for a new one and runs it once more.
     *
     * Exactly one retry, and only on a 401.
     */
    private suspend fun <T> authed(call: suspend (String) -> T): T {
        // Throwing here, outside the try, means a missing token never triggers a refresh attempt.
        val access = tokens.access() ?: throw signedOut()
        return try {
            call(access)
        } catch (error: ApiException) {
            if (error.status != 401) throw error
            // A second 401 on the retried call propagates unchanged; there is no further refresh.
            // The signed_out error from refreshAccess also propagates from here.
            call(refreshAccess(rejected = access))
        }
    }

    /**
     * Runs under refreshLock, so only one caller at a time trades the refresh token. If the stored
     * access token already differs from the one the server rejected, another caller has refreshed,
     * and that token is reused without a new request.
     */
    private suspend fun refreshAccess(rejected: String): String = refreshLock.withLock {
        // Another call on this lock may have rotated the pair while we waited.
        tokens.access()?.takeIf { it != rejected }?.let { return@withLock it }

        val refresh = tokens.refresh() ?: throw signedOut()
        val response = try {
            api.request("POST", "auth/refresh", JSONObject().put("refresh", refresh))
        } catch (error: ApiException) {
            // A 400 or 401 means the refresh token is no longer valid: forget the session.
            if (error.status == 400 || error.status == 401) {
                // The session is cleared before throwing, so every later authed call fails at once
                // with signed_out instead of retrying the refresh.
                tokens.clear()
                throw signedOut()
            }
            throw error
        }

        val access = response.getString("access")
        // The server may hand back a rotated refresh token; otherwise the current one is kept.
        val rotated = response.optString("refresh", refresh)
        tokens.updateTokens(access, rotated)
        access
    }

    /**
     * Carries status 401 so it can be told apart from other failures by status as well as by its
     * "signed_out" code.
     */
    private fun signedOut() = ApiException("signed_out", "", 401)

    // ---- Wire ↔ local mapping ------------------------------------------------

    private fun ruleToJson(rule: NumberRuleEntity): JSONObject = JSONObject()
        .put("number", rule.canonicalNumber)
        .put("label", rule.label.orEmpty())
        .put("type", rule.type.name)
        .put("is_prefix", rule.isPrefix)
        .put("created_at", rule.createdAt)
        .put("updated_at", rule.updatedAt)

    private fun parseProfile(json: JSONObject): Profile {
        val dob = json.optString("date_of_birth")
        return Profile(
            email = json.optString("email"),
            displayName = json.optString("display_name"),
            dateOfBirth = dob.takeIf { it.isNotBlank() && it != "null" }
                ?.let { runCatching { java.time.LocalDate.parse(it) }.getOrNull() },
            city = json.optString("city"),
            country = json.optString("country"),
            hasPhoto = json.optBoolean("has_photo"),
            photoUpdatedAt = json.optString("photo_updated_at"),
            callerNumber = json.optString("caller_number"),
            callerCardEnabled = json.optBoolean("caller_card_enabled"),
            cardTheme = CardTheme.of(json.optString("card_theme")),
            cardStyle = CardStyle.of(json.optString("card_style")),
        )
    }

    /**
     * Reads a backup document defensively. Entries whose number does not start with `+`,
     * or whose [RuleType] this build cannot name, are dropped.
     */
    private fun parseBackup(json: JSONObject): BackupInfo {
        // A missing or non-array "rules" field gives an empty snapshot. Restoring it clears the
        // local list.
        val array = json.optJSONArray("rules") ?: JSONArray()
        val parsed = (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val number = item.optString("number")
            // Only numbers starting with "+" are kept, e.g. "+441234567890"; "01234567890" or an
            // empty string is dropped.
            if (!number.startsWith("+")) {
                return@mapNotNull null
            }
            // valueOf throws for a name this build's RuleType does not have. runCatching turns
            // that into a skipped entry, not a failed restore.
            val type = runCatching { RuleType.valueOf(item.optString("type")) }.getOrNull()
                ?: return@mapNotNull null

            NumberRuleEntity(
                0L,
                0L,
                number,
                number,
                item.optString("label").takeIf { it.isNotBlank() },
                type,
                item.optLong("created_at"),
                item.optLong("updated_at"),
                item.optBoolean("is_prefix"),
            )
        }
        return BackupInfo(
            revision = json.optLong("revision"),
            snapshot = RuleSnapshot(
                strictMode = json.optBoolean("strict_mode"),
                blockHidden = json.optBoolean("block_hidden"),
                blockInternational = json.optBoolean("block_international"),
                rules = parsed,
            ),
        )
    }
}
