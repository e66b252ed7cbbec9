/*
 * Persists one PBX account as six separate entries in an encrypted preferences file opened once at
 * construction. save writes all six in one asynchronous edit, load rebuilds the account only when
 * the four string fields are present, and clear removes the same six keys.
 */
package com.fentato.phone.data.auth

import android.content.Context
import android.content.SharedPreferences
import com.fentato.phone.data.models.DeviceSipAccount

/**
 * [SipCredentialStore] backed by `EncryptedSharedPreferences` (AES256-SIV
 * keys, AES256-GCM values), in a file separate from [EncryptedTokenStore].
 */
class EncryptedSipCredentialStore(
    context: Context,
    prefsFactory: (Context) -> SharedPreferences = { ctx ->
        EncryptedPrefs.production(ctx).create(SIP_MASTER_ALIAS, PREFS_NAME)
    },
) : SipCredentialStore {

    // Opened once per instance; by default through EncryptedPrefs, which wipes and recreates the
    // file if it can't be opened.
    private val prefs = prefsFactory(context.applicationContext)

    override fun save(account: DeviceSipAccount) {
        prefs.edit()
            .putString(KEY_EXTENSION, account.extension)
            .putString(KEY_USERNAME, account.username)
            .putString(KEY_PASSWORD, account.sipPassword)
            .putString(KEY_HOST, account.sipHost)
            .putInt(KEY_PORT, account.sipPort)
            .putString(KEY_TRANSPORT, account.sipTransport)
            .apply()
    }

    override fun load(): DeviceSipAccount? {
        // Any missing required string makes load return null, so a partly written record reads as
        // absent.
        val extension = prefs.getString(KEY_EXTENSION, null) ?: return null
        val username = prefs.getString(KEY_USERNAME, null) ?: return null
        val password = prefs.getString(KEY_PASSWORD, null) ?: return null
        val host = prefs.getString(KEY_HOST, null) ?: return null
        // Port and transport fall back to 5060 and "udp" when absent, so an account needs only the
        // four strings above.
        val port = prefs.getInt(KEY_PORT, 5060)
        val transport = prefs.getString(KEY_TRANSPORT, "udp") ?: "udp"
        return DeviceSipAccount(extension, username, password, host, port, transport)
    }

    override fun clear() {
        prefs.edit()
            .remove(KEY_EXTENSION)
            .remove(KEY_USERNAME)
            .remove(KEY_PASSWORD)
            .remove(KEY_HOST)
            .remove(KEY_PORT)
            .remove(KEY_TRANSPORT)
            .apply()
    }

    private companion object {
        const val SIP_MASTER_ALIAS = "fentato_sip_master_key"
        const val PREFS_NAME = "fentato_sip_credentials"
        const val KEY_EXTENSION = "extension"
        const val KEY_USERNAME = "username"
        const val KEY_PASSWORD = "sip_password"
        const val KEY_HOST = "sip_host"
        const val KEY_PORT = "sip_port"
        const val KEY_TRANSPORT = "sip_transport"
    }
}
