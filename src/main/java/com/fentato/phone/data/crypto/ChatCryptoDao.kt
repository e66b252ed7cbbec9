/*
 * Declares Room access to four key-record tables, each row carrying a record blob. Sessions are
 * keyed by remote device id, one-time and signed pre-keys by an integer id, and sender keys by a
 * group key. Stores overwrite, and loads return null when nothing matches. Deletes remove one
 * session, all sessions, or one one-time pre-key.
 */
package com.fentato.phone.data.crypto

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChatCryptoDao {
    /**
     * REPLACE makes a store whose key conflicts with an existing row overwrite that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun storeSession(entity: CryptoSessionEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun storePreKey(entity: CryptoOneTimePreKeyEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun storeSignedPreKey(entity: CryptoSignedPreKeyEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun storeSenderKey(entity: CryptoSenderKeyEntity)

    @Query("SELECT * FROM crypto_sessions WHERE remoteDeviceId = :remoteDeviceId")
    fun loadSession(remoteDeviceId: String): CryptoSessionEntity?

    @Query("SELECT COUNT(*) FROM crypto_sessions WHERE remoteDeviceId = :remoteDeviceId")
    fun countSessionsFor(remoteDeviceId: String): Int

    /**
     * Single-row lookups like this one return null when no row has the given id.
     */
    @Query("SELECT * FROM crypto_one_time_prekeys WHERE preKeyId = :preKeyId")
    fun loadPreKey(preKeyId: Int): CryptoOneTimePreKeyEntity?

    @Query("SELECT COUNT(*) FROM crypto_one_time_prekeys")
    fun countPreKeys(): Int

    /** Highest stored one-time pre-key id, or null when the table is empty. */
    @Query("SELECT MAX(preKeyId) FROM crypto_one_time_prekeys")
    fun maxPreKeyId(): Int?

    @Query("SELECT * FROM crypto_signed_prekeys WHERE preKeyId = :preKeyId")
    fun loadSignedPreKey(preKeyId: Int): CryptoSignedPreKeyEntity?

    /** All local signed pre-key records. */
    @Query("SELECT * FROM crypto_signed_prekeys")
    fun allSignedPreKeys(): List<CryptoSignedPreKeyEntity>

    @Query("SELECT * FROM crypto_sender_keys WHERE groupKey = :groupKey")
    fun loadSenderKey(groupKey: String): CryptoSenderKeyEntity?

    @Query("DELETE FROM crypto_sessions WHERE remoteDeviceId = :remoteDeviceId")
    fun deleteSession(remoteDeviceId: String)

    /**
     * Clears every session row and leaves pre-keys and sender keys untouched.
     */
    @Query("DELETE FROM crypto_sessions")
    fun deleteAllSessions()

    @Query("DELETE FROM crypto_one_time_prekeys WHERE preKeyId = :preKeyId")
    fun deletePreKey(preKeyId: Int)
}
