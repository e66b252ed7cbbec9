/*
 * Persists this device's identity key pair and registration id in SharedPreferences, by default an
 * encrypted instance whose master key lives in the Android Keystore. save serializes the pair,
 * Base64-encodes it without line wraps and stores it as a string, and identityPair reverses those
 * steps. save writes both entries in a single edit, and clear removes both in a single edit, so
 * the pair and its id stay together.
 */
package com.fentato.phone.data.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.whispersystems.libsignal.IdentityKeyPair

class KeystoreLocalIdentityStore(
    context: Context,
    // Injection seam for the preferences; the default builds
    // Keystore-backed EncryptedSharedPreferences.
    private val prefsFactory: (Context) -> SharedPreferences = { ctx ->
        val key = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            // Identity key bytes are not gated behind user authentication.
            .setUserAuthenticationRequired(false)
            .build()
        EncryptedSharedPreferences.create(
            ctx, PREFS_NAME, key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    },
) : LocalIdentityStore {

    // Single creation point, always routed through prefsFactory.
    private val prefs: SharedPreferences = prefsFactory(context.applicationContext)

    override fun identityPair(): IdentityKeyPair? {
        val b64 = prefs.getString(KEY_IDENTITY, null) ?: return null
        // A missing entry returns null, and stored text that fails to Base64-decode or parse as a
        // key pair also yields null instead of throwing.
        return try {
            IdentityKeyPair(Base64.decode(b64, Base64.NO_WRAP))
        } catch (_: Exception) {
            null
        }
    }

    // Returns 0 when nothing has been saved or after clear.
    override fun registrationId(): Int = prefs.getInt(KEY_REGISTRATION_ID, 0)

    override fun save(pair: IdentityKeyPair, registrationId: Int) {
        val b64 = Base64.encodeToString(pair.serialize(), Base64.NO_WRAP)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate identityPair call sees the new pair.
        prefs.edit()
            .putString(KEY_IDENTITY, b64)
            .putInt(KEY_REGISTRATION_ID, registrationId)
            .apply()
    }

    override fun clear() {
        prefs.edit().remove(KEY_IDENTITY).remove(KEY_REGISTRATION_ID).apply()
    }

    private companion object {
        const val PREFS_NAME = "fentato_chat_crypto"
        const val KEY_IDENTITY = "identity_key_pair"
        const val KEY_REGISTRATION_ID = "registration_id"
    }
}
