/*
 * Sends HTTP requests to paths under a fixed base URL through one private execute step run on the
 * IO dispatcher, each call opening and disconnecting its own connection. request and upload parse
 * the reply as a JSON object, while download returns the raw bytes. Statuses of 400 or more and
 * I/O failures surface as ApiException, with code and message read from the error body where
 * present.
 */
package com.example.callblocker.data.remote

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class ApiClient(private val baseUrl: String) {

    /** Sends [body] as JSON; raw payloads go through [upload]. */
    suspend fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        accessToken: String? = null,
    ): JSONObject {
        val payload = body?.toString()?.toByteArray()
        // Content-Type is passed only when a body exists; a GET with no body sends neither payload
        // nor type, so execute writes nothing.
        return parse(execute(method, path, accessToken, JSON.takeIf { payload != null }, payload))
    }

    suspend fun upload(
        method: String,
        path: String,
        bytes: ByteArray?,
        contentType: String?,
        accessToken: String?,
    ): JSONObject = parse(execute(method, path, accessToken, contentType, bytes))

    suspend fun download(path: String, accessToken: String?): ByteArray =
        execute("GET", path, accessToken, null, null)

    private suspend fun execute(
        method: String,
        path: String,
        accessToken: String?,
        contentType: String?,
        payload: ByteArray?,
    ): ByteArray = withContext(Dispatchers.IO) {
        val connection = try {
            URL(baseUrl + path).openConnection() as HttpURLConnection
        } catch (_: IOException) {
            // MalformedURLException is an IOException, so a bad path is also reported as a network
            // failure.
            throw ApiException("network", "")
        }
        try {
            connection.apply {
                requestMethod = method
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("Accept", "application/json, image/jpeg")
                accessToken?.let { setRequestProperty("Authorization", "Bearer $it") }
                if (payload != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", contentType)
                    // Declaring the exact length up front lets the body stream rather than be
                    // buffered by the connection.
                    setFixedLengthStreamingMode(payload.size)
                    outputStream.use { it.write(payload) }
                }
            }
            val status = connection.responseCode
            // errorStream can be null when an error reply has no body; the empty fallback then
            // parses to an empty object.
            val bytes = (if (status < 400) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes() } ?: ByteArray(0)
            if (status >= 400) {
                val json = parse(bytes)
                // With no code in the body, a 404 becomes http_404, and the message comes from
                // messageOf.
                throw ApiException(json.optString("code", "http_$status"), messageOf(json), status, json)
            }
            bytes
        } catch (_: IOException) {
            // DNS, timeout, reset — the user sees one class of problem, not three.
            throw ApiException("network", "")
        } finally {
            connection.disconnect()
        }
    }

    private fun parse(bytes: ByteArray): JSONObject {
        val text = bytes.decodeToString()
        // Blank or malformed bodies become an empty object, so callers never see a JSONException.
        return if (text.isBlank()) {
            JSONObject()
        } else {
            try {
                JSONObject(text)
            } catch (_: JSONException) {
                JSONObject()
            }
        }
    }

    /**
     * Prefers the first message of the first entry under `fields`, falling back
     * to `detail`.
     */
    private fun messageOf(json: JSONObject): String {
        val fields = json.optJSONObject("fields")
        val firstFieldMessage = fields?.let { found ->
            found.keys().asSequence().firstOrNull()
                ?.let { found.optJSONArray(it) }?.optString(0)
        }
        // For {"fields":{"email":["Invalid"]},"detail":"Bad"} this yields Invalid; a missing or
        // blank field message falls back to Bad, and with neither it is empty.
        return firstFieldMessage?.takeIf { it.isNotBlank() } ?: json.optString("detail", "")
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 10_000
        const val READ_TIMEOUT_MS = 20_000
        const val JSON = "application/json; charset=utf-8"
    }
}
