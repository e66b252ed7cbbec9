/*
 * Room database implementation for four key-value tables, each mapping a text or integer key to a
 * BLOB record: one-to-one sessions, one-time prekeys, signed prekeys and group sender keys. When
 * the file is opened, Room drives the open delegate: createAllTables builds a fresh version-1
 * schema, onValidateSchema compares the live tables with the expected shape, and onOpen starts the
 * invalidation tracker. The schema SQL, the tracker and clearAllTables each list the same four
 * table names, so renaming or adding a table means changing all of them together.
 */
package com.fentato.phone.data.crypto

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class ChatCryptoDatabase_Impl : ChatCryptoDatabase() {
  /**
   * Built on first access through chatCryptoDao; Kotlin's default lazy is synchronized, so
   * concurrent first callers share one DAO bound to this database.
   */
  private val _chatCryptoDao: Lazy<ChatCryptoDao> = lazy {
    ChatCryptoDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 1, with the identity hash that createAllTables also writes into
    // room_master_table; Room compares the stored hash on open to catch a schema change made
    // without a version change.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "161bc21af7c765f67ed13155da8420cd", "6ca033f4b420ada3c2e8b209879dfe50") {
      // IF NOT EXISTS turns each statement into a no-op for tables already present; every table
      // has exactly a NOT NULL primary key and a NOT NULL BLOB record.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `crypto_sessions` (`remoteDeviceId` TEXT NOT NULL, `record` BLOB NOT NULL, PRIMARY KEY(`remoteDeviceId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `crypto_one_time_prekeys` (`preKeyId` INTEGER NOT NULL, `record` BLOB NOT NULL, PRIMARY KEY(`preKeyId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `crypto_signed_prekeys` (`preKeyId` INTEGER NOT NULL, `record` BLOB NOT NULL, PRIMARY KEY(`preKeyId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `crypto_sender_keys` (`groupKey` TEXT NOT NULL, `record` BLOB NOT NULL, PRIMARY KEY(`groupKey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps a single hash row, so running this again
        // overwrites it instead of adding a duplicate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '161bc21af7c765f67ed13155da8420cd')")
      }

      // Drops only the four entity tables; room_master_table stays, and createAllTables later
      // overwrites its hash row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `crypto_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `crypto_one_time_prekeys`")
        connection.execSQL("DROP TABLE IF EXISTS `crypto_signed_prekeys`")
        connection.execSQL("DROP TABLE IF EXISTS `crypto_sender_keys`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts tracking on the opened connection so observers of the tables listed in
      // createInvalidationTracker get change notifications.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Room's pre-migration hook removes full-text-search sync triggers; none of the four tables
      // here is declared as FTS.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in a fixed order and returns at the first mismatch, so a failure names
      // one table; each check builds an expected TableInfo and compares it with what read() finds
      // on the live connection.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsCryptoSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, SQL type, not-null, primary-key position and default: remoteDeviceId
        // has position 1 (sole key column), record has 0 (outside the key), and neither has a
        // default.
        _columnsCryptoSessions.put("remoteDeviceId", TableInfo.Column("remoteDeviceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCryptoSessions.put("record", TableInfo.Column("record", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The expected table declares no foreign keys or indices.
        val _foreignKeysCryptoSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCryptoSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCryptoSessions: TableInfo = TableInfo("crypto_sessions", _columnsCryptoSessions, _foreignKeysCryptoSessions, _indicesCryptoSessions)
        val _existingCryptoSessions: TableInfo = read(connection, "crypto_sessions")
        if (!_infoCryptoSessions.equals(_existingCryptoSessions)) {
          // The message names the entity class and prints both Expected and Found; a false result
          // stops the open.
          return RoomOpenDelegate.ValidationResult(false, """
              |crypto_sessions(com.fentato.phone.data.crypto.CryptoSessionEntity).
              | Expected:
              |""".trimMargin() + _infoCryptoSessions + """
              |
              | Found:
              |""".trimMargin() + _existingCryptoSessions)
        }
        // Same check for one-time prekeys: integer preKeyId at key position 1, BLOB record at 0.
        val _columnsCryptoOneTimePrekeys: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCryptoOneTimePrekeys.put("preKeyId", TableInfo.Column("preKeyId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCryptoOneTimePrekeys.put("record", TableInfo.Column("record", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCryptoOneTimePrekeys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCryptoOneTimePrekeys: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCryptoOneTimePrekeys: TableInfo = TableInfo("crypto_one_time_prekeys", _columnsCryptoOneTimePrekeys, _foreignKeysCryptoOneTimePrekeys, _indicesCryptoOneTimePrekeys)
        val _existingCryptoOneTimePrekeys: TableInfo = read(connection, "crypto_one_time_prekeys")
        if (!_infoCryptoOneTimePrekeys.equals(_existingCryptoOneTimePrekeys)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |crypto_one_time_prekeys(com.fentato.phone.data.crypto.CryptoOneTimePreKeyEntity).
              | Expected:
              |""".trimMargin() + _infoCryptoOneTimePrekeys + """
              |
              | Found:
              |""".trimMargin() + _existingCryptoOneTimePrekeys)
        }
        // Signed prekeys use the same integer-key layout as one-time prekeys, in a separate table.
        val _columnsCryptoSignedPrekeys: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCryptoSignedPrekeys.put("preKeyId", TableInfo.Column("preKeyId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCryptoSignedPrekeys.put("record", TableInfo.Column("record", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCryptoSignedPrekeys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCryptoSignedPrekeys: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCryptoSignedPrekeys: TableInfo = TableInfo("crypto_signed_prekeys", _columnsCryptoSignedPrekeys, _foreignKeysCryptoSignedPrekeys, _indicesCryptoSignedPrekeys)
        val _existingCryptoSignedPrekeys: TableInfo = read(connection, "crypto_signed_prekeys")
        if (!_infoCryptoSignedPrekeys.equals(_existingCryptoSignedPrekeys)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |crypto_signed_prekeys(com.fentato.phone.data.crypto.CryptoSignedPreKeyEntity).
              | Expected:
              |""".trimMargin() + _infoCryptoSignedPrekeys + """
              |
              | Found:
              |""".trimMargin() + _existingCryptoSignedPrekeys)
        }
        // Sender keys are keyed by the text column groupKey.
        val _columnsCryptoSenderKeys: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCryptoSenderKeys.put("groupKey", TableInfo.Column("groupKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCryptoSenderKeys.put("record", TableInfo.Column("record", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCryptoSenderKeys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCryptoSenderKeys: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCryptoSenderKeys: TableInfo = TableInfo("crypto_sender_keys", _columnsCryptoSenderKeys, _foreignKeysCryptoSenderKeys, _indicesCryptoSenderKeys)
        val _existingCryptoSenderKeys: TableInfo = read(connection, "crypto_sender_keys")
        if (!_infoCryptoSenderKeys.equals(_existingCryptoSenderKeys)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |crypto_sender_keys(com.fentato.phone.data.crypto.CryptoSenderKeyEntity).
              | Expected:
              |""".trimMargin() + _infoCryptoSenderKeys + """
              |
              | Found:
              |""".trimMargin() + _existingCryptoSenderKeys)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables and no views, so only the four base tables are watched, by name.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "crypto_sessions", "crypto_one_time_prekeys", "crypto_signed_prekeys", "crypto_sender_keys")
  }

  public override fun clearAllTables() {
    // Deletes every row from the four tables but keeps the tables; false means no foreign-key
    // handling is needed during the clear.
    super.performClear(false, "crypto_sessions", "crypto_one_time_prekeys", "crypto_signed_prekeys", "crypto_sender_keys")
  }

  /**
   * Maps the DAO interface to whatever converter classes ChatCryptoDao_Impl reports it needs.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ChatCryptoDao::class, ChatCryptoDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty, as are the auto-migrations below: this schema declares none.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun chatCryptoDao(): ChatCryptoDao = _chatCryptoDao.value
}
