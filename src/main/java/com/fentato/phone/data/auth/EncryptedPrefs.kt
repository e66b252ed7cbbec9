package com.fentato.phone.data.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences

/**
 * Creates `EncryptedSharedPreferences` files that survive Android Keystore
 * damage: when a file can't be opened, its keyset entries and stored data are
 * discarded and the file is created fresh.
 */
internal class EncryptedPrefs(
    context: Context,
    private val creator: (masterAlias: String, prefsName: String) -> SharedPreferences,
) {
    private val appContext = context.applicationContext

    /**
     * Opens (or recreates) one encrypted prefs file.
     *
     * - No keyset for [masterAlias] yet: any values already in the file can't
     *   belong to the new keyset, so they are cleared.
     * - Creation fails: the keyset entries and data are discarded and creation
     *   is retried once.
     */
    fun create(masterAlias: String, prefsName: String): SharedPreferences {
        // Evaluated before creator runs, so it reflects what was stored before this call. The
        // alias counts as present if either slot holds it.
        val isFirstUse = keysetSlots().none { it.contains(masterAlias) }
        return try {
            creator(masterAlias, prefsName).also {
                // This is a raw, undecrypted view of the same file, so any entry at all counts.
                // commit writes the clear synchronously.
                if (isFirstUse && data(prefsName).all.isNotEmpty()) {
                    // Leftover values from an earlier keyset can't be decrypted.
                    data(prefsName).edit().clear().commit()
                }
            }
        } catch (e: Exception) {
            // Recovery order is keyset entries, then data, then a single retry. An exception from
            // the retry reaches the caller.
            keysetSlots().forEach { it.edit().remove(masterAlias).commit() }
            data(prefsName).edit().clear().commit()
            creator(masterAlias, prefsName)
        }
    }

    /**
     * Both files are reopened on each call rather than cached.
     */
    private fun keysetSlots() = listOf(
        appContext.getSharedPreferences(KEYSET_FILE, Context.MODE_PRIVATE),
        appContext.getSharedPreferences(VALUE_KEYSET_FILE, Context.MODE_PRIVATE),
    )

    private fun data(prefsName: String) =
        appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    companion object {
        // Keyset file names used by EncryptedSharedPreferences.
        const val KEYSET_FILE = "__androidx_security_crypto_encrypted_prefs_key_keyset__"
        const val VALUE_KEYSET_FILE = "__androidx_security_crypto_encrypted_prefs_value_keyset__"

        /** Production prefs: AES256_SIV key encryption, AES256_GCM value encryption. */
        fun production(context: Context): EncryptedPrefs =
            EncryptedPrefs(context) { masterAlias, prefsName ->
                EncryptedSharedPreferences.create(
                    masterAlias, prefsName, context.applicationContext,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            }
    }
}
