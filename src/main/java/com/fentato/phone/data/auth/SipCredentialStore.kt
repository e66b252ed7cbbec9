package com.fentato.phone.data.auth

import com.fentato.phone.data.models.DeviceSipAccount

/**
 * Storage of the PBX account scoped to this device, kept separate from
 * [TokenStore].
 */
interface SipCredentialStore {
    /** Persist (or replace) the device-scoped PBX account, including the password. */
    fun save(account: DeviceSipAccount)

    /** The stored account, or null when absent or incompletely stored. */
    fun load(): DeviceSipAccount?

    /** Remove all stored PBX account material. */
    fun clear()
}
