/*
 * Builds and checks the SQLite schema for the chat store through Room. On a fresh database the
 * open delegate creates three tables and their indices and records an identity string in Room's
 * master table. On every later open it compares each live table against the expected column and
 * index layout. The invalidation tracker, clearAllTables and the delegate each list the same three
 * table names, so adding or renaming a table means changing every list. The DAO is built once per
 * database instance and shared by every caller of chatDao.
 */
package com.fentato.phone.data.chat

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST"])
public class ChatDb_Impl : ChatDb() {
  /**
   * Built on the first chatDao call and reused after that. Kotlin's default lazy mode is
   * synchronized, so concurrent first callers all receive the same instance.
   */
  private val _chatDao: Lazy<ChatDao> = lazy {
    ChatDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is schema version 1. The second string must equal the value inserted into
    // room_master_table below, because Room compares the stored value on open to detect a schema
    // that changed without a version bump.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "46a2f57413f84f06c306a499d32bbe6a", "4470f24718a1f3af59da53c23d12e558") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_conversations` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `name` TEXT, `peerUserId` TEXT, `peerEmail` TEXT, `unreadCount` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, `lastMessageAt` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_conversations_lastMessageAt` ON `chat_conversations` (`lastMessageAt`)")
        // The plaintext column is the only nullable one here, so a message row can exist with
        // ciphertext but no decoded text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_messages` (`id` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `senderDeviceId` TEXT NOT NULL, `senderUserId` TEXT NOT NULL, `clientMessageId` TEXT NOT NULL, `ciphertext` TEXT NOT NULL, `encryptionVersion` INTEGER NOT NULL, `plaintext` TEXT, `createdAt` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_messages_conversationId` ON `chat_messages` (`conversationId`)")
        // The unique pair means a clientMessageId may repeat across conversations but not within
        // one. For example, ("c1","m1") and ("c2","m1") can coexist, but a second ("c1","m1")
        // violates the index unless the DAO's conflict strategy handles it.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_chat_messages_conversationId_clientMessageId` ON `chat_messages` (`conversationId`, `clientMessageId`)")
        // No foreign key ties chat_members or chat_messages to chat_conversations. Deleting a
        // conversation row therefore leaves its members and messages in place unless the DAO
        // removes them too.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_members` (`memberKey` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `userId` TEXT NOT NULL, `email` TEXT, `role` TEXT NOT NULL, `joinedAt` TEXT NOT NULL, `leftAt` TEXT, PRIMARY KEY(`memberKey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps exactly one row at id 42, so running this again overwrites the
        // identity string instead of adding rows.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '46a2f57413f84f06c306a499d32bbe6a')")
      }

      // Only the three entity tables are dropped; room_master_table survives. Room follows this
      // with createAllTables when it rebuilds the database from scratch.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `chat_conversations`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_members`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // The tracker is set up on every open, not just on creation, so that writes to the three
      // tables reach observers in each session.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // This runs before any migration. No FTS tables are declared here, so there are no
        // triggers of this schema's own for it to remove.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Each table is checked in turn. An expected TableInfo is built and compared with the one
      // read from the live connection, and the first mismatch returns false with an Expected/Found
      // message, so later tables go unchecked. Column arguments are name, SQL type, not-null,
      // primary-key position (1 for the sole key column, 0 otherwise) and default value.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsConversations: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsConversations.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("name", TableInfo.Column("name", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("peerUserId", TableInfo.Column("peerUserId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("peerEmail", TableInfo.Column("peerEmail", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("unreadCount", TableInfo.Column("unreadCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("lastMessageAt", TableInfo.Column("lastMessageAt", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysConversations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConversations: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesConversations.add(TableInfo.Index("index_chat_conversations_lastMessageAt", false,
            listOf("lastMessageAt"), listOf("ASC")))
        val _infoConversations: TableInfo = TableInfo("chat_conversations", _columnsConversations,
            _foreignKeysConversations, _indicesConversations)
        val _existingConversations: TableInfo = TableInfo.read(connection, "chat_conversations")
        // The comparison covers columns, foreign keys and indices. A migration that forgot
        // index_chat_conversations_lastMessageAt would pass the column check but fail here.
        if (!_infoConversations.equals(_existingConversations)) {
          return ValidationResult(false,
              """
              |chat_conversations(com.fentato.phone.data.chat.ConversationEntity).
              | Expected:
              |""".trimMargin() + _infoConversations + """
              |
              | Found:
              |""".trimMargin() + _existingConversations)
        }
        val _columnsMessages: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("conversationId", TableInfo.Column("conversationId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("senderDeviceId", TableInfo.Column("senderDeviceId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("senderUserId", TableInfo.Column("senderUserId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("clientMessageId", TableInfo.Column("clientMessageId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("ciphertext", TableInfo.Column("ciphertext", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("encryptionVersion", TableInfo.Column("encryptionVersion", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("plaintext", TableInfo.Column("plaintext", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessages.add(TableInfo.Index("index_chat_messages_conversationId", false,
            listOf("conversationId"), listOf("ASC")))
        // The true flag marks this index unique. Its column order must match the CREATE UNIQUE
        // INDEX statement for the comparison to succeed.
        _indicesMessages.add(TableInfo.Index("index_chat_messages_conversationId_clientMessageId",
            true, listOf("conversationId", "clientMessageId"), listOf("ASC", "ASC")))
        val _infoMessages: TableInfo = TableInfo("chat_messages", _columnsMessages,
            _foreignKeysMessages, _indicesMessages)
        val _existingMessages: TableInfo = TableInfo.read(connection, "chat_messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return ValidationResult(false,
              """
              |chat_messages(com.fentato.phone.data.chat.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        val _columnsMembers: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsMembers.put("memberKey", TableInfo.Column("memberKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMembers.put("conversationId", TableInfo.Column("conversationId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMembers.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMembers.put("email", TableInfo.Column("email", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMembers.put("role", TableInfo.Column("role", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMembers.put("joinedAt", TableInfo.Column("joinedAt", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMembers.put("leftAt", TableInfo.Column("leftAt", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMembers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The expected index set is empty. An index added to chat_members by a migration would
        // make validation fail until it is declared here as well.
        val _indicesMembers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMembers: TableInfo = TableInfo("chat_members", _columnsMembers, _foreignKeysMembers,
            _indicesMembers)
        val _existingMembers: TableInfo = TableInfo.read(connection, "chat_members")
        if (!_infoMembers.equals(_existingMembers)) {
          return ValidationResult(false,
              """
              |chat_members(com.fentato.phone.data.chat.ConversationMemberEntity).
              | Expected:
              |""".trimMargin() + _infoMembers + """
              |
              | Found:
              |""".trimMargin() + _existingMembers)
        }
        // Success is reported only after all three tables matched.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // No FTS shadow tables or views exist, so both maps stay empty. The table names passed next
    // must match the created tables, or writes to a missing name would not trigger observers.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "chat_conversations",
        "chat_messages", "chat_members")
  }

  public override fun clearAllTables() {
    // The rows of all three tables are deleted while the schema is kept. The false argument tells
    // Room that no foreign keys are declared, so it skips foreign-key handling.
    super.performClear(false, "chat_conversations", "chat_messages", "chat_members")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // This records the converters ChatDao_Impl depends on, so Room can check that the builder
    // supplies an instance of each.
    _typeConvertersMap.put(ChatDao::class, ChatDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No auto-migration specs are needed because no auto-migrations are declared.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out
      AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // The list is empty, so moving beyond version 1 relies on Migration objects given to the
    // database builder.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the single lazily built ChatDao_Impl bound to this database.
   */
  public override fun chatDao(): ChatDao = _chatDao.value
}
