/*
 * Room converters between byte arrays and single-line Base64 strings; NO_WRAP leaves out line
 * breaks, and decoding rejects malformed input with IllegalArgumentException.
 */
package com.fentato.phone.data.crypto

import android.util.Base64
import androidx.room.TypeConverter

object CryptoTypeConverters {
    @TypeConverter
    fun bytesToString(value: ByteArray): String =
        Base64.encodeToString(value, Base64.NO_WRAP)

    @TypeConverter
    fun stringToBytes(value: String): ByteArray =
        Base64.decode(value, Base64.NO_WRAP)
}
