/*
 * Stand-in for the app's backend at https://api.service.example/api/v1/ (ApiClient, AccountRepository,
 * AiListRepository, AppUpdater), for tests and the start command: an in-memory HTTP server on 127.0.0.1
 * with an ephemeral port, serving the same paths under [BackendStub.baseUrl]. The six-digit codes the
 * real service emails are printed to stdout instead, and tests read them with [BackendStub.lastCode].
 * Errors are {"code", "detail", "fields": {"<field>": ["<message>"]}} with a fitting HTTP status.
 *
 * Update path (no auth), for AppUpdater:
 *   GET app/latest   -> {"version_code", "version_name", "notes", "size_bytes", "sha256" (hex, of the file
 *                       as it is at this call), "download_url" (absolute URL of app/download), "required"};
 *                       404 no_release when no release file was given.
 *   GET app/download -> the release file's bytes, with Content-Length.
 */
package com.example.callblocker.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class BackendStub(
    /** The APK served by the update endpoints. */
    private val release: File? = null,
    private val releaseVersionCode: Int = 2,
    private val releaseVersionName: String = "1.1.0",
    /** Whether the release must be installed; a test may change it between update checks. */
    var releaseRequired: Boolean = false,
    private val releaseNotes: String = "Fixes and improvements.",
) {
    private class Failure(val status: Int, val code: String, val detail: String, val field: String? = null,
                          val current: JSONObject? = null) : Exception(detail)

    private class User(val id: String, val email: String) {
        var salt = ByteArray(0)
        var hash = ByteArray(0)
        var verified = false
        var verifyCode: String? = null
        var resetCode: String? = null
        var photo: ByteArray? = null
        var photoUpdatedAt: Instant? = null
        val profile: JSONObject = JSONObject().put("display_name", "").put("date_of_birth", JSONObject.NULL)
            .put("city", "").put("country", "").put("caller_number", "").put("caller_card_enabled", false)
            .put("card_theme", "").put("card_style", "")
        var backup: JSONObject = JSONObject().put("revision", 0L).put("strict_mode", false)
            .put("block_hidden", false).put("block_international", false).put("rules", JSONArray())
    }

    private val random = SecureRandom()
    private val users = HashMap<String, User>() // by lower-case email
    private val accessTokens = HashMap<String, Pair<User, Long>>() // token -> holder, expiry (epoch ms)
    private val refreshTokens = HashMap<String, User>()
    private val lastCodes = HashMap<String, String>()
    private val reports = HashMap<String, Int>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/v1/") { handle(it) }
        executor = Executors.newCachedThreadPool { task -> Thread(task).apply { isDaemon = true } }
    }

    val baseUrl: String = "http://127.0.0.1:${server.address.port}/api/v1/"

    fun start(): BackendStub = apply { server.start() }

    fun stop() = server.stop(0)

    /** The last code "emailed" to [email] (verification or password reset). */
    @Synchronized
    fun lastCode(email: String): String? = lastCodes[email.trim().lowercase()]

    /** Every access token issued so far now answers 401; refresh tokens stay valid. */
    @Synchronized
    fun expireAccessTokens() = accessTokens.replaceAll { _, (user, _) -> user to 0L }

    // ---- Transport -------------------------------------------------------------

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.removePrefix("/api/v1/")
            if (ex.requestMethod == "GET" && path == "app/download") return download(ex)
            val reply = synchronized(this) { route(ex, ex.requestMethod, path) }
            val bytes = reply as? ByteArray ?: reply.toString().toByteArray()
            send(ex, 200, if (reply is ByteArray) "image/jpeg" else JSON, bytes)
        } catch (f: Failure) {
            val fields = JSONObject().apply { f.field?.let { put(it, JSONArray().put(f.detail)) } }
            val error = JSONObject().put("code", f.code).put("detail", f.detail).put("fields", fields)
            send(ex, f.status, JSON, error.put("current", f.current).toString().toByteArray())
        } catch (e: Exception) {
            val error = JSONObject().put("code", "server_error").put("detail", e.toString()).put("fields", JSONObject())
            send(ex, 500, JSON, error.toString().toByteArray())
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun download(ex: HttpExchange) {
        val file = releaseFile()
        ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        ex.sendResponseHeaders(200, file.length())
        file.inputStream().use { it.copyTo(ex.responseBody) }
    }

    private fun fail(status: Int, code: String, detail: String, field: String? = null): Nothing =
        throw Failure(status, code, detail, field)

    private fun invalid(field: String, message: String): Nothing = fail(400, "invalid", message, field)

    // ---- Endpoints ---------------------------------------------------------------

    private fun route(ex: HttpExchange, method: String, path: String): Any {
        val raw = ex.requestBody.readBytes()
        val body by lazy {
            if (raw.decodeToString().isBlank()) JSONObject()
            else runCatching { JSONObject(raw.decodeToString()) }.getOrNull()
                ?: fail(400, "invalid_json", "The request body is not valid JSON.")
        }
        return when ("$method $path") {
            "POST auth/register" -> {
                val email = email(body)
                if (users.containsKey(email)) invalid("email", "An account with this email already exists.")
                val user = User(UUID.randomUUID().toString(), email)
                setPassword(user, body.optString("password"), "password")
                users[email] = user
                sendCode(user, reset = false)
                JSONObject().put("email", email).put("detail", "We sent a code to $email.")
            }
            "POST auth/resend-code" -> {
                val email = email(body)
                users[email]?.takeIf { !it.verified }?.let { sendCode(it, reset = false) }
                JSONObject().put("detail", "If $email awaits confirmation, a new code is on its way.")
            }
            "POST auth/verify-email" -> {
                val user = users[email(body)]
                if (user?.verifyCode == null || body.optString("code").trim() != user.verifyCode) {
                    invalid("code", "This code is not valid.")
                }
                if (!matches(user, body.optString("password"))) wrongCredentials()
                user.verified = true
                user.verifyCode = null
                session(user)
            }
            "POST auth/login" -> {
                val user = users[email(body)]
                if (user == null || !matches(user, body.optString("password"))) wrongCredentials()
                if (!user.verified) {
                    sendCode(user, reset = false)
                    fail(403, "email_not_verified", "Confirm your email first: we sent you a new code.")
                }
                session(user)
            }
            "POST auth/password-reset" -> {
                val email = email(body)
                users[email]?.let { sendCode(it, reset = true) }
                JSONObject().put("detail", "If $email has an account, a reset code is on its way.")
            }
            "POST auth/password-reset/confirm" -> {
                val user = users[email(body)]
                if (user?.resetCode == null || body.optString("code").trim() != user.resetCode) {
                    invalid("code", "This code is not valid.")
                }
                setPassword(user, body.optString("new_password"), "new_password")
                user.resetCode = null
                user.verified = true
                revokeAll(user)
                JSONObject().put("detail", "Your password was changed.")
            }
            "POST auth/refresh" -> {
                val user = refreshTokens.remove(body.optString("refresh"))
                    ?: fail(401, "invalid_token", "Your session has ended. Sign in again.")
                JSONObject().put("access", issueAccess(user)).put("refresh", issueRefresh(user))
            }
            "POST auth/logout" -> {
                val user = auth(ex)
                body.optString("refresh").let { if (refreshTokens[it] === user) refreshTokens.remove(it) }
                accessTokens.remove(bearer(ex))
                JSONObject().put("detail", "Signed out.")
            }
            "GET me" -> profile(auth(ex))
            "PATCH me" -> updateProfile(auth(ex), body)
            "PUT me/photo" -> {
                val user = auth(ex)
                if (ex.requestHeaders.getFirst("Content-Type")?.startsWith("image/jpeg") != true) {
                    fail(415, "unsupported_media_type", "Upload the photo as a JPEG image.")
                }
                if (raw.isEmpty()) invalid("photo", "The photo is empty.")
                user.photo = raw
                user.photoUpdatedAt = nextInstant(user.photoUpdatedAt)
                profile(user)
            }
            "GET me/photo" -> auth(ex).photo ?: fail(404, "no_photo", "There is no profile photo.")
            "DELETE me/photo" -> {
                val user = auth(ex)
                user.photo = null
                user.photoUpdatedAt = nextInstant(user.photoUpdatedAt)
                profile(user)
            }
            "POST me/delete" -> {
                val user = auth(ex)
                if (!matches(user, body.optString("password"))) {
                    fail(400, "invalid_credentials", "The password is not correct.", "password")
                }
                revokeAll(user)
                users.remove(user.email)
                JSONObject().put("detail", "Your account was deleted.")
            }
            "POST reports" -> {
                auth(ex)
                val number = number(body.optString("number"), "number")
                JSONObject().put("number", number).put("reports", reports.merge(number, 1, Int::plus))
            }
            "GET ai-numbers" -> JSONObject()
                .put("numbers", JSONArray(reports.toSortedMap().map { JSONArray().put(it.key).put(it.value) }))
            "POST caller-card" -> {
                auth(ex)
                val number = body.optString("number").trim()
                val holder = cardHolder(number) ?: fail(404, "no_card", "This number has no caller card.")
                val card = holder.profile
                JSONObject().put("number", number).put("display_name", card.optString("display_name"))
                    .put("city", card.optString("city")).put("verified", holder.verified)
                    .put("theme", card.optString("card_theme")).put("style", card.optString("card_style"))
                    .put("photo", holder.photo?.let { Base64.getEncoder().encodeToString(it) } ?: JSONObject.NULL)
            }
            "POST caller-photos" -> {
                auth(ex)
                val numbers = body.optJSONArray("numbers") ?: invalid("numbers", "List the numbers to look up.")
                if (numbers.length() > MAX_NUMBERS) invalid("numbers", "Ask for at most $MAX_NUMBERS numbers at once.")
                val photos = JSONObject()
                for (i in 0 until numbers.length()) {
                    val number = numbers.optString(i)
                    cardHolder(number)?.photo?.let {
                        photos.put(number, JSONObject().put("photo", Base64.getEncoder().encodeToString(it)))
                    }
                }
                JSONObject().put("photos", photos)
            }
            "GET rules" -> auth(ex).backup
            "PUT rules" -> backUp(auth(ex), body)
            "GET app/latest" -> {
                val file = releaseFile()
                val sha256 = MessageDigest.getInstance("SHA-256").digest(file.readBytes())
                JSONObject().put("version_code", releaseVersionCode).put("version_name", releaseVersionName)
                    .put("notes", releaseNotes).put("size_bytes", file.length())
                    .put("sha256", sha256.joinToString("") { "%02x".format(it) })
                    .put("download_url", baseUrl + "app/download").put("required", releaseRequired)
            }
            else -> fail(404, "not_found", "No such endpoint: $method $path")
        }
    }

    private fun updateProfile(user: User, body: JSONObject): JSONObject {
        // Everything is checked before anything is stored.
        val dob = if (body.isNull("date_of_birth")) null else body.optString("date_of_birth").trim().ifEmpty { null }
        val date = dob?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        if (dob != null && (date == null || date.isAfter(LocalDate.now()))) {
            invalid("date_of_birth", "Enter a valid date of birth.")
        }
        val callerNumber = body.optString("caller_number").trim()
        if (callerNumber.isNotEmpty()) number(callerNumber, "caller_number")

        val profile = user.profile
        for (key in listOf("display_name", "city", "country", "card_theme", "card_style")) {
            if (body.has(key)) profile.put(key, body.optString(key).trim())
        }
        if (body.has("date_of_birth")) profile.put("date_of_birth", date?.toString() ?: JSONObject.NULL)
        if (body.has("caller_number")) profile.put("caller_number", callerNumber)
        if (body.has("caller_card_enabled")) profile.put("caller_card_enabled", body.optBoolean("caller_card_enabled"))
        return profile(user)
    }

    private fun backUp(user: User, body: JSONObject): JSONObject {
        if (!body.has("base_revision")) invalid("base_revision", "The base revision is missing.")
        val revision = user.backup.getLong("revision")
        if (body.optLong("base_revision") != revision) {
            throw Failure(409, "revision_conflict", "The backup changed on another device.", current = user.backup)
        }
        val given = body.optJSONArray("rules") ?: JSONArray()
        val rules = JSONArray()
        for (i in 0 until given.length()) {
            val rule = given.optJSONObject(i)
            val type = rule?.optString("type")
            if (rule == null || !rule.optString("number").startsWith("+") || type !in setOf("BLOCK", "TRUST")) {
                invalid("rules", "Rule ${i + 1} is not valid.")
            }
            rules.put(JSONObject().put("number", rule.optString("number")).put("label", rule.optString("label"))
                .put("type", type).put("is_prefix", rule.optBoolean("is_prefix"))
                .put("created_at", rule.optLong("created_at")).put("updated_at", rule.optLong("updated_at")))
        }
        user.backup = JSONObject().put("revision", revision + 1).put("strict_mode", body.optBoolean("strict_mode"))
            .put("block_hidden", body.optBoolean("block_hidden"))
            .put("block_international", body.optBoolean("block_international")).put("rules", rules)
        return user.backup
    }

    // ---- Helpers -----------------------------------------------------------------

    private fun email(body: JSONObject): String {
        val email = body.optString("email").trim().lowercase()
        if (!EMAIL.matches(email)) invalid("email", "Enter a valid email address.")
        return email
    }

    private fun number(number: String, field: String): String {
        if (!E164.matches(number.trim())) invalid(field, "Enter the number in international format, like +14155550123.")
        return number.trim()
    }

    private fun setPassword(user: User, password: String, field: String) {
        if (password.length < MIN_PASSWORD) invalid(field, "Use at least $MIN_PASSWORD characters.")
        user.salt = ByteArray(16).also(random::nextBytes)
        user.hash = hash(user.salt, password)
    }

    private fun matches(user: User, password: String) = MessageDigest.isEqual(user.hash, hash(user.salt, password))

    private fun hash(salt: ByteArray, password: String): ByteArray =
        MessageDigest.getInstance("SHA-256").apply { update(salt) }.digest(password.toByteArray())

    // 400, not 401: the JDK's HttpURLConnection drops the body of a 401 to a streamed POST.
    private fun wrongCredentials(): Nothing = fail(400, "invalid_credentials", "Wrong email or password.")

    private fun sendCode(user: User, reset: Boolean) {
        val code = "%06d".format(random.nextInt(1_000_000))
        if (reset) user.resetCode = code else user.verifyCode = code
        lastCodes[user.email] = code
        println("[BackendStub] ${if (reset) "password reset" else "verification"} code for ${user.email}: $code")
    }

    private fun token(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun issueAccess(user: User) =
        token().also { accessTokens[it] = user to System.currentTimeMillis() + ACCESS_TTL_MS }

    private fun issueRefresh(user: User) = token().also { refreshTokens[it] = user }

    private fun session(user: User): JSONObject =
        JSONObject().put("user", JSONObject().put("id", user.id).put("email", user.email))
            .put("access", issueAccess(user)).put("refresh", issueRefresh(user))

    private fun revokeAll(user: User) {
        accessTokens.values.removeIf { it.first === user }
        refreshTokens.values.removeIf { it === user }
    }

    private fun bearer(ex: HttpExchange): String =
        ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
            ?: fail(401, "not_authenticated", "Sign in to continue.")

    private fun auth(ex: HttpExchange): User {
        val (user, expiry) = accessTokens[bearer(ex)] ?: fail(401, "token_invalid", "The access token is not valid.")
        if (expiry <= System.currentTimeMillis()) fail(401, "token_expired", "The access token has expired.")
        return user
    }

    private fun profile(user: User): JSONObject =
        user.profile.put("email", user.email).put("has_photo", user.photo != null)
            .put("photo_updated_at", user.photoUpdatedAt?.toString() ?: JSONObject.NULL)

    /** Now, but always later than [previous], so every photo change gets a new version. */
    private fun nextInstant(previous: Instant?): Instant {
        val now = Instant.now()
        return if (previous != null && !now.isAfter(previous)) previous.plusMillis(1) else now
    }

    private fun cardHolder(number: String): User? = users.values.firstOrNull {
        it.verified && it.profile.optBoolean("caller_card_enabled") && it.profile.optString("caller_number") == number
    }

    private fun releaseFile(): File =
        release?.takeIf { it.isFile } ?: fail(404, "no_release", "No release is published.")

    private companion object {
        const val JSON = "application/json; charset=utf-8"
        const val MIN_PASSWORD = 8
        const val MAX_NUMBERS = 100
        const val ACCESS_TTL_MS = 15 * 60 * 1000L
        val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        val E164 = Regex("\\+[1-9]\\d{6,14}")
    }
}

/** Start command: `BackendStubKt [release.apk [versionCode [versionName]]]`; serves until killed. */
fun main(args: Array<String>) {
    val release = args.getOrNull(0)?.let(::File)
    val stub = BackendStub(release, args.getOrNull(1)?.toInt() ?: 2, args.getOrNull(2) ?: "1.1.0").start()
    println("BackendStub serving ${stub.baseUrl}")
}
