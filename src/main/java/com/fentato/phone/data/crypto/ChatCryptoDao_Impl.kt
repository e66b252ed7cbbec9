/*
 * Implements the DAO's queries on a RoomDatabase by running each one through performBlocking,
 * which lends a connection to the lambda. Writes pass read-only false and transaction true, while
 * reads pass read-only true and no transaction. Inserts go through four adapters built once in
 * init, each holding an INSERT OR REPLACE statement and its binder. Every other method prepares
 * its SQL, binds parameters from index 1, steps, maps columns into entity constructors and closes
 * the statement in a finally block. A missing row gives null, a count with no matches gives 0, and
 * a scan of an empty table gives an empty list.
 */
package com.fentato.phone.data.crypto

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class ChatCryptoDao_Impl(
  __db: RoomDatabase,
) : ChatCryptoDao {
  /**
   * Database that every call borrows connections from; it is set once in init and shared by all
   * methods.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfCryptoSessionEntity: EntityInsertAdapter<CryptoSessionEntity>

  private val __insertAdapterOfCryptoOneTimePreKeyEntity:
      EntityInsertAdapter<CryptoOneTimePreKeyEntity>

  private val __insertAdapterOfCryptoSignedPreKeyEntity:
      EntityInsertAdapter<CryptoSignedPreKeyEntity>

  private val __insertAdapterOfCryptoSenderKeyEntity: EntityInsertAdapter<CryptoSenderKeyEntity>

  init {
    this.__db = __db
    // Each adapter pairs the SQL with a binder. Placeholders are numbered from 1, so the first
    // bound value fills the key column and the second fills the record blob.
    this.__insertAdapterOfCryptoSessionEntity = object : EntityInsertAdapter<CryptoSessionEntity>()
        {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `crypto_sessions` (`remoteDeviceId`,`record`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CryptoSessionEntity) {
        statement.bindText(1, entity.remoteDeviceId)
        statement.bindBlob(2, entity.record)
      }
    }
    this.__insertAdapterOfCryptoOneTimePreKeyEntity = object :
        EntityInsertAdapter<CryptoOneTimePreKeyEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `crypto_one_time_prekeys` (`preKeyId`,`record`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CryptoOneTimePreKeyEntity) {
        // The Int id is widened to Long because these statements bind integers as 64-bit values;
        // reads narrow it back with toInt.
        statement.bindLong(1, entity.preKeyId.toLong())
        statement.bindBlob(2, entity.record)
      }
    }
    this.__insertAdapterOfCryptoSignedPreKeyEntity = object :
        EntityInsertAdapter<CryptoSignedPreKeyEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `crypto_signed_prekeys` (`preKeyId`,`record`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CryptoSignedPreKeyEntity) {
        statement.bindLong(1, entity.preKeyId.toLong())
        statement.bindBlob(2, entity.record)
      }
    }
    // Sender keys use a text key, so this adapter binds with bindText where the pre-key adapters
    // use bindLong.
    this.__insertAdapterOfCryptoSenderKeyEntity = object :
        EntityInsertAdapter<CryptoSenderKeyEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `crypto_sender_keys` (`groupKey`,`record`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CryptoSenderKeyEntity) {
        statement.bindText(1, entity.groupKey)
        statement.bindBlob(2, entity.record)
      }
    }
  }

  /**
   * Runs the insert as a write inside a transaction, and the REPLACE clause lets a conflicting
   * store overwrite rather than throw.
   */
  public override fun storeSession(entity: CryptoSessionEntity): Unit = performBlocking(__db, false,
      true) { _connection ->
    __insertAdapterOfCryptoSessionEntity.insert(_connection, entity)
  }

  public override fun storePreKey(entity: CryptoOneTimePreKeyEntity): Unit =
      performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfCryptoOneTimePreKeyEntity.insert(_connection, entity)
  }

  public override fun storeSignedPreKey(entity: CryptoSignedPreKeyEntity): Unit =
      performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfCryptoSignedPreKeyEntity.insert(_connection, entity)
  }

  public override fun storeSenderKey(entity: CryptoSenderKeyEntity): Unit =
      performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfCryptoSenderKeyEntity.insert(_connection, entity)
  }

  public override fun loadSession(remoteDeviceId: String): CryptoSessionEntity? {
    val _sql: String = "SELECT * FROM crypto_sessions WHERE remoteDeviceId = ?"
    // Passing true and false asks for a read-only connection outside a transaction, as every
    // select in this class does.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, remoteDeviceId)
        // Columns are found by name, not position, so SELECT * tolerates any column order; a
        // missing column throws instead of reading the wrong field.
        val _columnIndexOfRemoteDeviceId: Int = getColumnIndexOrThrow(_stmt, "remoteDeviceId")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        // step is called once, so at most the first matching row is read, and no match leaves the
        // result null.
        val _result: CryptoSessionEntity?
        if (_stmt.step()) {
          val _tmpRemoteDeviceId: String
          _tmpRemoteDeviceId = _stmt.getText(_columnIndexOfRemoteDeviceId)
          val _tmpRecord: ByteArray
          _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
          _result = CryptoSessionEntity(_tmpRemoteDeviceId,_tmpRecord)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when binding, stepping or a
        // getter throws.
        _stmt.close()
      }
    }
  }

  public override fun countSessionsFor(remoteDeviceId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM crypto_sessions WHERE remoteDeviceId = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, remoteDeviceId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // COUNT(*) returns exactly one row, so this branch runs; column 0 holds the count,
          // narrowed from Long to Int, so two matching rows give 2.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // Fallback for a statement that yields no row; with COUNT(*) a row is always returned.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun loadPreKey(preKeyId: Int): CryptoOneTimePreKeyEntity? {
    val _sql: String = "SELECT * FROM crypto_one_time_prekeys WHERE preKeyId = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, preKeyId.toLong())
        val _columnIndexOfPreKeyId: Int = getColumnIndexOrThrow(_stmt, "preKeyId")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _result: CryptoOneTimePreKeyEntity?
        if (_stmt.step()) {
          val _tmpPreKeyId: Int
          _tmpPreKeyId = _stmt.getLong(_columnIndexOfPreKeyId).toInt()
          val _tmpRecord: ByteArray
          _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
          _result = CryptoOneTimePreKeyEntity(_tmpPreKeyId,_tmpRecord)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun countPreKeys(): Int {
    val _sql: String = "SELECT COUNT(*) FROM crypto_one_time_prekeys"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Counts every one-time pre-key regardless of id, so stored ids 3, 5 and 9 give 3.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun maxPreKeyId(): Int? {
    val _sql: String = "SELECT MAX(preKeyId) FROM crypto_one_time_prekeys"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int?
        if (_stmt.step()) {
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0).toInt()
          }
          _result = _tmp
        } else {
          // Covers a statement that yields no row at all; the nullable return handles both empty
          // cases the same way.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same single-row pattern as loadPreKey, but over the signed pre-key table.
   */
  public override fun loadSignedPreKey(preKeyId: Int): CryptoSignedPreKeyEntity? {
    val _sql: String = "SELECT * FROM crypto_signed_prekeys WHERE preKeyId = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, preKeyId.toLong())
        val _columnIndexOfPreKeyId: Int = getColumnIndexOrThrow(_stmt, "preKeyId")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _result: CryptoSignedPreKeyEntity?
        if (_stmt.step()) {
          val _tmpPreKeyId: Int
          _tmpPreKeyId = _stmt.getLong(_columnIndexOfPreKeyId).toInt()
          val _tmpRecord: ByteArray
          _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
          _result = CryptoSignedPreKeyEntity(_tmpPreKeyId,_tmpRecord)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun allSignedPreKeys(): List<CryptoSignedPreKeyEntity> {
    val _sql: String = "SELECT * FROM crypto_signed_prekeys"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPreKeyId: Int = getColumnIndexOrThrow(_stmt, "preKeyId")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _result: MutableList<CryptoSignedPreKeyEntity> = mutableListOf()
        // Collects every row, so an empty table gives an empty list; with no ORDER BY, rows come
        // in whatever order SQLite returns them.
        while (_stmt.step()) {
          val _item: CryptoSignedPreKeyEntity
          val _tmpPreKeyId: Int
          _tmpPreKeyId = _stmt.getLong(_columnIndexOfPreKeyId).toInt()
          val _tmpRecord: ByteArray
          _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
          _item = CryptoSignedPreKeyEntity(_tmpPreKeyId,_tmpRecord)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun loadSenderKey(groupKey: String): CryptoSenderKeyEntity? {
    val _sql: String = "SELECT * FROM crypto_sender_keys WHERE groupKey = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The group key binds as text into the single placeholder, and a key with no row gives
        // null below.
        _stmt.bindText(_argIndex, groupKey)
        val _columnIndexOfGroupKey: Int = getColumnIndexOrThrow(_stmt, "groupKey")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _result: CryptoSenderKeyEntity?
        if (_stmt.step()) {
          val _tmpGroupKey: String
          _tmpGroupKey = _stmt.getText(_columnIndexOfGroupKey)
          val _tmpRecord: ByteArray
          _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
          _result = CryptoSenderKeyEntity(_tmpGroupKey,_tmpRecord)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteSession(remoteDeviceId: String): Unit {
    val _sql: String = "DELETE FROM crypto_sessions WHERE remoteDeviceId = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, remoteDeviceId)
        // One step executes the delete; it returns no rows, and an id with no match deletes
        // nothing without error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteAllSessions(): Unit {
    val _sql: String = "DELETE FROM crypto_sessions"
    // Runs as a write transaction like the single-row delete, removing every session in one
    // statement.
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deletePreKey(preKeyId: Int): Unit {
    val _sql: String = "DELETE FROM crypto_one_time_prekeys WHERE preKeyId = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Deleting by id leaves the other one-time pre-keys in place, so countPreKeys drops by one
        // when the id existed.
        _stmt.bindLong(_argIndex, preKeyId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to a String, Int or ByteArray and
     * needs no type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
