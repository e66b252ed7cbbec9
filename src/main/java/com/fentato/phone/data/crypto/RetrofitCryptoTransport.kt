/*
 * Carries the device-crypto and prekey calls over ApiService, encoding request bodies and decoding
 * response bodies with the given Json. Writes for this device go through ownDevicePut or
 * ownDevicePost, which ask ownDevice for the server id and build the path from it. Every request
 * passes into execute or executeUnit, which turn a non-successful response into ApiException with
 * the status code and error text.
 */
package com.fentato.phone.data.crypto

import com.fentato.phone.data.api.ApiException
import com.fentato.phone.data.api.ApiService
import com.fentato.phone.data.api.ServerDeviceIdResolver
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * [CryptoTransport] backed by retrofit [ApiService] and kotlinx.serialization [json]. Own-device
 * routes self-resolve their unstable server `device_id` via [ownDevice], retrying once on a 404.
 */
class RetrofitCryptoTransport(
    private val raw: ApiService,
    private val json: Json,
    private val ownDevice: ServerDeviceIdResolver,
) : CryptoTransport {

    override suspend fun registerDeviceCrypto(deviceId: String, request: DeviceCryptoRegisterRequest) =
        ownDevicePut(deviceId, "crypto", request, DeviceCryptoRegisterRequest.serializer())

    override suspend fun userDeviceCrypto(userId: String): UserDeviceCrypto =
        get("api/v1/users/$userId/crypto", UserDeviceCrypto.serializer())

    /**
     * Uses the deviceId as given instead of resolving it through ownDevice. A 404 returns null
     * after closing the unread body, and any other failure surfaces from execute as ApiException.
     */
    override suspend fun randomPrekey(deviceId: String): PrekeyRead? {
        val resp = raw.get("api/v1/devices/$deviceId/prekeys/random")
        if (resp.code() == 404) {
            resp.body()?.close()
            return null
        }
        return execute(resp, PrekeyRead.serializer())
    }

    override suspend fun uploadPrekeyPool(deviceId: String, request: PrekeyPoolUploadRequest) =
        ownDevicePost(deviceId, "prekeys", request, PrekeyPoolUploadRequest.serializer())

    private suspend fun <B> ownDevicePut(
        localId: String,
        suffix: String,
        body: B,
        serializer: KSerializer<B>,
    ) {
        // The flag allows exactly one re-resolve. A first 404 invalidates ownDevice and loops to
        // resolve the id again, while a second 404 or any other status is rethrown. For example,
        // 404 then success returns normally after two requests, and 404 then 404 throws the second
        // exception.
        var retried = false
        while (true) {
            val id = ownDevice.resolve()
            try {
                put("api/v1/devices/$id/$suffix", body, serializer); return
            } catch (e: ApiException) {
                if (e.status == 404 && !retried) {
                    retried = true
                    ownDevice.invalidate()
                } else throw e
            }
        }
    }

    private suspend fun <B> ownDevicePost(
        localId: String,
        suffix: String,
        body: B,
        serializer: KSerializer<B>,
    ) {
        // Same single-retry loop as ownDevicePut, but the request is sent with POST.
        var retried = false
        while (true) {
            val id = ownDevice.resolve()
            try {
                post("api/v1/devices/$id/$suffix", body, serializer); return
            } catch (e: ApiException) {
                if (e.status == 404 && !retried) {
                    retried = true
                    ownDevice.invalidate()
                } else throw e
            }
        }
    }

    private suspend fun <B> put(path: String, body: B, serializer: KSerializer<B>) {
        // Encoding runs before the request, so a serialization error escapes as its own exception
        // and is not caught by the 404 retry.
        val payload = json.encodeToString(serializer, body)
        executeUnit(raw.put(path, payload.asJsonBody()))
    }

    private suspend fun <B> post(path: String, body: B, serializer: KSerializer<B>) {
        val payload = json.encodeToString(serializer, body)
        executeUnit(raw.post(path, payload.asJsonBody()))
    }

    private suspend fun <R> get(path: String, serializer: KSerializer<R>): R =
        execute(raw.get(path), serializer)

    /**
     * The status is checked before decoding, so error responses never reach the serializer. A
     * successful body is read as a string once and then decoded.
     */
    private fun <R> execute(resp: Response<ResponseBody>, serializer: KSerializer<R>): R {
        val body = resp.body()
        if (!resp.isSuccessful) throw ApiException(resp.code(), resp.errorBody()?.string())
        val raw = body?.string() ?: return Unit as R
        return json.decodeFromString(serializer, raw)
    }

    private fun executeUnit(resp: Response<ResponseBody>) {
        // A failure's text (Retrofit's errorBody) goes into ApiException. Its status is what the
        // own-device retry checks.
        if (!resp.isSuccessful) throw ApiException(resp.code(), resp.errorBody()?.string())
    }

    /**
     * Marks every outgoing payload as JSON in UTF-8.
     */
    private fun String.asJsonBody(): RequestBody =
        toRequestBody("application/json; charset=utf-8".toMediaType())
}
