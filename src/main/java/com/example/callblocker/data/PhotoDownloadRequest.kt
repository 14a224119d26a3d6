package com.example.callblocker.data

/** Downloads the profile photo bytes, authorized by the passed token. */
internal class PhotoDownloadRequest(
    private val repository: AccountRepository,
) : suspend (String) -> ByteArray {
    override suspend fun invoke(token: String): ByteArray = repository.api.download("me/photo", token)
}
