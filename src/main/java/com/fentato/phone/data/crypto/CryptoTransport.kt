/*
 * Suspend network interface for device crypto registration, prekey pool upload and lookups;
 * randomPrekey returns a nullable result that callers must handle.
 */
package com.fentato.phone.data.crypto

import com.fentato.phone.data.api.ApiException

/**
 * Сетевой шов крипто-слоя.
 */
interface CryptoTransport {
    @Throws(ApiException::class)
    suspend fun registerDeviceCrypto(deviceId: String, request: DeviceCryptoRegisterRequest)
    suspend fun uploadPrekeyPool(deviceId: String, request: PrekeyPoolUploadRequest)
    suspend fun userDeviceCrypto(userId: String): UserDeviceCrypto
    suspend fun randomPrekey(deviceId: String): PrekeyRead?
}
