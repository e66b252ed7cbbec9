package com.fentato.phone.data.auth

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID

/**
 * Stable per-install device identity.
 *
 * One random UUID is generated on first use and persisted in a plain
 * (non-encrypted) SharedPreferences file.
 */
class DeviceIdentity(context: Context) {

    private val appContext = context.applicationContext

    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Stable device id, created on first call and persisted thereafter. */
    val id: String get() {
        // Once an id is stored it wins, so later calls return the same value.
        prefs.getString(KEY_DEVICE_UUID, null)?.let { return it }

        // Inherit an id stored in the default preference file, if there is one.
        val legacyId = appContext
            .getSharedPreferences("${appContext.packageName}_preferences", Context.MODE_PRIVATE)
            .getString(KEY_DEVICE_UUID, null)
        // A legacy id is copied into this file, so later calls never read the default file again.
        val fresh = legacyId ?: UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_UUID, fresh).apply()
        return fresh
    }

    /** Human-readable device name built from manufacturer and model. */
    val name: String get() {
        // listOfNotNull drops null fields, and trim removes the stray space when one part is
        // empty. For example, "" and "Pixel 7" give "Pixel 7".
        val label = listOfNotNull(
            Build.MANUFACTURER,
            Build.MODEL,
        ).joinToString(" ").trim()
        // Used only when both fields are empty.
        return label.ifEmpty { "Android device" }
    }

    val platform: String get() = "android"

    private companion object {
        const val PREFS_NAME = "fentato_device_identity"
        const val KEY_DEVICE_UUID = "device_uuid"
    }
}
