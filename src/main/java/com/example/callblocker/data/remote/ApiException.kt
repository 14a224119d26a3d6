package com.example.callblocker.data.remote

import org.json.JSONObject

/**
 * A failure the UI may show. [code] is a machine-readable string; [message]
 * is for humans and may be empty.
 */
class ApiException(
    val code: String,
    override val message: String,
    val status: Int = 0,
    val body: JSONObject = JSONObject(),
) : Exception(message)
