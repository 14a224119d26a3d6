package com.example.callblocker.data

import org.json.JSONObject

/** Sends the profile changes with a PATCH request, authorized by the passed token. */
internal class UpdateProfileRequest(
    private val repository: AccountRepository,
    private val body: JSONObject,
) : suspend (String) -> JSONObject {
    override suspend fun invoke(token: String): JSONObject = repository.api.request("PATCH", "me", body, token)
}
