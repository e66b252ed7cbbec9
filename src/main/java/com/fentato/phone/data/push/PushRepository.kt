package com.fentato.phone.data.push

import com.fentato.phone.data.api.ApiException
import com.fentato.phone.data.api.ApiService
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Every request body is sent as UTF-8 JSON.
 */
private const val JSON_MEDIA = "application/json; charset=utf-8"

/**
 * Registers and removes device push tokens with the server (PUT/DELETE api/v1/push/token).
 * Throws [ApiException] when the server answers with a non-successful status.
 */
class PushRepository(
    private val raw: ApiService,
    private val json: Json,
) {

    suspend fun registerToken(deviceId: String, token: String) {
        val body = json.encodeToString<PushTokenRequest>(PushTokenRequest(deviceId, token)).asJsonBody()
        val resp = raw.put(API_PUSH_TOKEN, body)
        if (!resp.isSuccessful) {
            // A missing error body becomes null rather than an empty string.
            throw ApiException(resp.code(), resp.errorBody()?.string())
        }
    }

    suspend fun removeToken(deviceId: String, token: String) {
        val body = json.encodeToString<PushTokenRequest>(PushTokenRequest(deviceId, token)).asJsonBody()
        // Removal sends the same deviceId and token JSON as registration, so a DELETE with a body
        // is used.
        val resp = raw.deleteWithBody(API_PUSH_TOKEN, body)
        if (!resp.isSuccessful) {
            throw ApiException(resp.code(), resp.errorBody()?.string())
        }
    }

    private fun String.asJsonBody(): RequestBody =
        toRequestBody(JSON_MEDIA.toMediaType())

    companion object {
        const val API_PUSH_TOKEN = "api/v1/push/token"
    }
}
