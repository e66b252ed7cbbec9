/*
 * Wraps the API's device endpoints for listing, fetching, creating and revoking devices, and tags
 * fetched devices with whether each one is the phone running the app. Creation packs the caller's
 * name, platform and identifier into one request. toUiModels makes no network calls and only
 * classifies devices that were already fetched.
 */
package com.fentato.phone.data.repository

import com.fentato.phone.data.api.FentatoApi
import com.fentato.phone.data.models.Device
import com.fentato.phone.data.models.DeviceCreateRequest
import com.fentato.phone.data.models.DeviceUiModel

class DeviceRepository(private val api: FentatoApi) {

    suspend fun list(): List<Device> = api.listDevices()

    /** (linked count, active count) of this user's devices. */
    suspend fun devicesSummary(): Pair<Int, Int> = list().let { all -> all.size to all.count { it.isActive } }

    suspend fun createForCurrentIdentity(
        name: String,
        platform: String,
        deviceId: String
    ): Device = api.createDevice(
        DeviceCreateRequest(
            name = name,
            platform = platform,
            deviceIdentifier = deviceId
        )
    )

    suspend fun get(deviceId: String): Device = api.getDevice(deviceId)

    suspend fun revoke(deviceId: String) {
        api.revokeDevice(deviceId)
    }

    /**
     * An identifier match decides alone, so name and platform are ignored whenever the server
     * stored an identifier.
     */
    fun toUiModels(
        devices: List<Device>,
        localDeviceId: String,
        localName: String,
        localPlatform: String
    ): List<DeviceUiModel> = devices.map { device ->
        // Without a device identifier, fall back to matching name and platform.
        val isLocal = if (device.deviceIdentifier != null) {
            device.deviceIdentifier == localDeviceId
        } else {
            // The fallback ignores case, so "Pixel"/"ANDROID" matches local "pixel"/"android".
            device.name.equals(localName, ignoreCase = true) &&
                device.platform.equals(localPlatform, ignoreCase = true)
        }
        DeviceUiModel(device = device, isThisDevice = isLocal)
    }
}
