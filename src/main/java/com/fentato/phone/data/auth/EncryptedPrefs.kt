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
        // keyset counts as present if the file holds either of its entries.
        val isFirstUse = keysetSlots().none { data(prefsName).contains(it) }
        return try {
            creator(masterAlias, prefsName).also {
                // This is a raw, undecrypted view of the same file, so any entry but the keysets
                // just written counts. commit writes the removal synchronously.
                val stale = data(prefsName).all.keys - keysetSlots().toSet()
                if (isFirstUse && stale.isNotEmpty()) {
                    // Leftover values from an earlier keyset can't be decrypted.
                    data(prefsName).edit().apply { stale.forEach { remove(it) } }.commit()
                }
            }
        } catch (e: Exception) {
            // Recovery clears the file, keyset entries and data together, then retries once. An
            // exception from the retry reaches the caller.
            data(prefsName).edit().clear().commit()
            creator(masterAlias, prefsName)
        }
    }

    /**
     * The keysets are entries of the prefs file itself, under these two names.
     */
    private fun keysetSlots() = listOf(KEY_KEYSET_ALIAS, VALUE_KEYSET_ALIAS)

    private fun data(prefsName: String) =
        appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    companion object {
        // Names of the keyset entries that EncryptedSharedPreferences keeps in the prefs file.
        const val KEY_KEYSET_ALIAS = "__androidx_security_crypto_encrypted_prefs_key_keyset__"
        const val VALUE_KEYSET_ALIAS = "__androidx_security_crypto_encrypted_prefs_value_keyset__"

        /** Production prefs: AES256_SIV key encryption, AES256_GCM value encryption. */
        fun production(context: Context): EncryptedPrefs =
            EncryptedPrefs(context) { masterAlias, prefsName ->
                EncryptedSharedPreferences.create(
                    prefsName, masterAlias, context.applicationContext,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            }
    }
}
