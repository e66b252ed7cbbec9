/*
 * Wraps the raw ApiService with one suspend method per endpoint, each choosing a path constant and
 * the serializers for its payload and result. Calls go through four helpers: post and postUnit
 * encode the payload with the shared Json into a JSON body, while get and delete send none. All of
 * them hand the Retrofit Response to execute or executeUnit. Both throw ApiException on any
 * non-2xx status, and only execute decodes a success body into the result type.
 */
package com.fentato.phone.data.api

import com.fentato.phone.data.models.Device
import com.fentato.phone.data.models.DeviceCreateRequest
import com.fentato.phone.data.models.DeviceSipAccount
import com.fentato.phone.data.models.LoginRequest
import com.fentato.phone.data.models.LogoutRequest
import com.fentato.phone.data.models.RefreshRequest
import com.fentato.phone.data.models.RegisterRequest
import com.fentato.phone.data.models.TokenResponse
import com.fentato.phone.data.models.User
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Media type of the JSON bodies that asJsonBody builds; NetworkClient's refresh call attaches the
 * same string.
 */
private const val JSON_MEDIA = "application/json; charset=utf-8"

/**
 * Typed, coroutine-friendly FentaTo API client.
 *
 * Each call serializes the request payload with kotlinx.serialization before handing it to the
 * Retrofit service as a raw JSON body. Responses are unwrapped into typed models; non-2xx
 * responses surface as [ApiException].
 */
class FentatoApi(
    private val raw: ApiService,
    private val json: Json,
) {
    /**
     * Paths are relative and have no leading slash; NetworkClient sends API_AUTH_REFRESH itself
     * through its own service, which has no auth interceptor.
     */
    companion object {
        const val API_AUTH_REGISTER = "api/v1/auth/register"
        const val API_AUTH_LOGIN = "api/v1/auth/login"
        const val API_AUTH_REFRESH = "api/v1/auth/refresh"
        const val API_AUTH_LOGOUT = "api/v1/auth/logout"
        const val API_USERS_ME = "api/v1/users/me"
        const val API_DEVICES = "api/v1/devices"
    }

    // -- Auth -----------------------------------------------------------------------------------

    suspend fun register(request: RegisterRequest): TokenResponse =
        post(API_AUTH_REGISTER, request, RegisterRequest.serializer(), TokenResponse.serializer())

    /**
     * Shares post with register and refresh, and all three decode the reply as TokenResponse.
     */
    suspend fun login(request: LoginRequest): TokenResponse =
        post(API_AUTH_LOGIN, request, LoginRequest.serializer(), TokenResponse.serializer())

    suspend fun refresh(request: RefreshRequest): TokenResponse =
        post(API_AUTH_REFRESH, request, RefreshRequest.serializer(), TokenResponse.serializer())

    /**
     * Sent through postUnit, so a success body is ignored and only a non-2xx status raises
     * ApiException.
     */
    suspend fun logout(request: LogoutRequest) {
        postUnit(API_AUTH_LOGOUT, request, LogoutRequest.serializer())
    }

    // -- Users ----------------------------------------------------------------------------------

    suspend fun currentUser(): User =
        get(API_USERS_ME, User.serializer())

    // -- Devices --------------------------------------------------------------------------------

    suspend fun createDevice(request: DeviceCreateRequest): Device =
        post(API_DEVICES, request, DeviceCreateRequest.serializer(), Device.serializer())

    /**
     * ListSerializer expects the reply to be a JSON array of devices.
     */
    suspend fun listDevices(): List<Device> =
        get(API_DEVICES, ListSerializer(Device.serializer()))

    /**
     * The id is appended as a path segment as given, so "abc" gives api/v1/devices/abc.
     */
    suspend fun getDevice(deviceId: String): Device =
        get("$API_DEVICES/$deviceId", Device.serializer())

    suspend fun revokeDevice(deviceId: String) {
        delete("$API_DEVICES/$deviceId")
    }

    /**
     * For id "abc" the request goes to api/v1/devices/abc/sip.
     */
    suspend fun getDeviceSip(deviceId: String): DeviceSipAccount =
        get("$API_DEVICES/$deviceId/sip", DeviceSipAccount.serializer())

    // -- Internals ------------------------------------------------------------------------------

    private fun String.asJsonBody(): RequestBody =
        toRequestBody(JSON_MEDIA.toMediaType())

    /**
     * Encodes body with bodySerializer, wraps the text as a JSON request body, sends it and
     * decodes the reply with resultSerializer.
     */
    private suspend fun <B, R> post(
        path: String,
        body: B,
        bodySerializer: KSerializer<B>,
        resultSerializer: KSerializer<R>,
    ): R {
        val payload = json.encodeToString(bodySerializer, body).asJsonBody()
        return execute(raw.post(path, payload), resultSerializer)
    }

    private suspend fun <B> postUnit(
        path: String,
        body: B,
        bodySerializer: KSerializer<B>,
    ) {
        val payload = json.encodeToString(bodySerializer, body).asJsonBody()
        executeUnit(raw.post(path, payload))
    }

    /**
     * Sends no request body and leaves status handling and decoding to execute.
     */
    private suspend fun <R> get(path: String, resultSerializer: KSerializer<R>): R =
        execute(raw.get(path), resultSerializer)

    private suspend fun delete(path: String) {
        executeUnit(raw.delete(path))
    }

    /**
     * The suppression covers the cast of Unit to R, which is returned when a success response has
     * no body.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <R> execute(response: Response<ResponseBody>, resultSerializer: KSerializer<R>): R {
        val body = response.body()
        // Status is checked before decoding, so a failure body never goes through the result
        // serializer; Retrofit keeps a failure's payload in errorBody().
        if (!response.isSuccessful) {
            // The error text is null when Retrofit holds no error body, so ApiException may carry
            // only the status code.
            throw ApiException(response.code(), response.errorBody()?.string())
        }
        // ResponseBody.string() consumes the stream, so the body is read once here and decoded
        // from the held text.
        val text = body?.string()
        return if (text != null) json.decodeFromString(resultSerializer, text) else Unit as R
    }

    /**
     * Checks the status only, and a success body is never read or decoded.
     */
    private fun executeUnit(response: Response<ResponseBody>) {
        if (!response.isSuccessful) {
            throw ApiException(response.code(), response.errorBody()?.string())
        }
    }
}
