package com.fentato.phone.testing

import com.fentato.phone.BuildConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.UUID

fun JsonObject.s(key: String) = this[key]!!.jsonPrimitive.content

/**
 * Another phone or user of the backend stand-in, over plain HTTP without the app's code: it makes
 * accounts, devices, chats and messages for the app under test to find, and reads what it did.
 */
class Rest(val access: String, val refresh: String, private val device: String) {
    val id get() = call("GET", "api/v1/users/me").second!!.jsonObject.s("id")

    fun call(method: String, path: String, body: String? = null) = call(method, path, body, access)

    fun devices() = call("GET", "api/v1/devices").second!!.jsonArray.map { it.jsonObject }

    /** Opens a direct chat with [user] and sends [n] messages that [user] has not read. */
    fun message(user: Rest, n: Int) {
        val chat = call("POST", "api/v1/conversations/direct", """{"user_id":"${user.id}"}""").second!!.jsonObject.s("id")
        repeat(n) {
            call("POST", "api/v1/conversations/$chat/messages", """{"client_message_id":"m$it","ciphertext":"x",""" +
                """"encryption_version":1,"client_created_at":"2026-01-01T00:00:00Z","sender_device_id":"$device"}""")
        }
    }

    companion object {
        const val PW = "password123"
        private val http = OkHttpClient()

        fun email(tag: String) = "$tag-${UUID.randomUUID().toString().take(8)}@example.com"

        /** (status, JSON body or null) of one request. */
        fun call(method: String, path: String, body: String?, token: String?): Pair<Int, JsonElement?> {
            val req = Request.Builder().url(BuildConfig.API_BASE_URL + path)
                .method(method, body?.toRequestBody("application/json".toMediaType()))
            token?.let { req.header("Authorization", "Bearer $it") }
            http.newCall(req.build()).execute().use { r ->
                val text = r.body!!.string()
                return r.code to text.takeIf { it.isNotBlank() }?.let(Json::parseToJsonElement)
            }
        }

        private fun tokens(r: Pair<Int, JsonElement?>, device: String): Rest {
            check(r.first in 200..201) { "auth failed: $r" }
            val o = r.second!!.jsonObject
            return Rest(o.s("access_token"), o.s("refresh_token"), device)
        }

        /** A new account whose first device is a "Pixel 9" with identifier [device]. */
        fun register(email: String, device: String = UUID.randomUUID().toString()) = tokens(call("POST", "api/v1/auth/register",
            """{"email":"$email","password":"$PW","device":{"name":"Pixel 9","platform":"android","device_identifier":"$device"}}""", null), device)

        fun login(email: String, device: String) = tokens(call("POST", "api/v1/auth/login",
            """{"email":"$email","password":"$PW","device_identifier":"$device"}""", null), device)
    }
}
