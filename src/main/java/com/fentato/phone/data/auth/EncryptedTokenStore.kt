package com.fentato.phone.data.auth

import android.content.Context
import android.content.SharedPreferences

/**
 * [TokenStore] backed by `EncryptedSharedPreferences`.
 *
 * Values are encrypted with AES256-GCM and keys with AES256-SIV. Recovery from
 * an unreadable keyset is handled by [EncryptedPrefs], not here.
 */
class EncryptedTokenStore(
    context: Context,
    prefsFactory: (Context) -> SharedPreferences = { ctx ->
        EncryptedPrefs.production(ctx).create(TOKEN_MASTER_ALIAS, PREFS_NAME)
    },
) : TokenStore {

    // Opened once per instance. With the default factory, an unreadable file may be cleared while
    // opening.
    private val prefs = prefsFactory(context.applicationContext)

    override fun save(accessToken: String, refreshToken: String) {
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .apply()
    }

    override fun accessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)

    override fun refreshToken(): String? = prefs.getString(KEY_REFRESH_TOKEN, null)

    // Either token alone is enough; the other may be missing.
    override fun hasTokens(): Boolean =
        accessToken() != null || refreshToken() != null

    override fun clear() {
        // apply hides both tokens from this instance immediately, and the disk write follows
        // later.
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .apply()
    }

    private companion object {
        // Distinct alias and file name from the SIP store.
        const val TOKEN_MASTER_ALIAS = "master_key"
        const val PREFS_NAME = "fentato_auth_tokens"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
    }
}
