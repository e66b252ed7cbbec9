package com.fentato.phone.data.api

import com.fentato.phone.data.models.Device

/**
 * Maps this phone to its **server** device id.
 *
 * The server row is matched by the phone's local identifier among the active devices. When no row
 * exists and [createDevice] is given, a row is created; otherwise resolution fails.
 */
class ServerDeviceIdResolver(
    private val listDevices: suspend () -> List<Device>,
    private val localIdentifier: () -> String,
    private val createDevice: (suspend () -> Device)? = null,
) {
    @Volatile
    var serverId: String? = null
        private set

    suspend fun resolve(): String {
        // A learned id is returned without listing devices; invalidate() clears it so the next
        // call looks the row up again.
        serverId?.let { return it }
        val identifier = localIdentifier()

        findRow(identifier)?.id?.also { found ->
            serverId = found
            return found
        }

        // Without createDevice, a missing row fails with IllegalStateException naming the local
        // identifier.
        val create = createDevice
            ?: error("This device has no active server row ($identifier)")
        return try {
            create().id.also { serverId = it }
        } catch (error: ApiException) {
            // A 409 means the row already exists: look it up again instead of failing.
            if (error.status != 409) throw error
            // If the fresh list still has no matching active row, the original 409 is rethrown.
            findRow(identifier)?.id?.also { serverId = it } ?: throw error
        }
    }

    /** The id the phone can send without a round trip: the learned server id or, failing that, the
     *  local identifier. */
    fun currentOrLocal(): String = serverId ?: localIdentifier()

    fun invalidate() {
        serverId = null
    }

    private suspend fun findRow(identifier: String): Device? =
        listDevices().firstOrNull { it.isActive && it.deviceIdentifier == identifier }
}
