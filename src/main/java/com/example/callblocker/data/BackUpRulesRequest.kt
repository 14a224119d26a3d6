package com.example.callblocker.data

import org.json.JSONObject

/** Uploads the given rules body with a PUT request, authorized by the passed token. */
internal class BackUpRulesRequest(
    private val repository: AccountRepository,
    private val body: JSONObject,
) : suspend (String) -> JSONObject {
    override suspend fun invoke(token: String): JSONObject = repository.api.request("PUT", "rules", body, token)
}
