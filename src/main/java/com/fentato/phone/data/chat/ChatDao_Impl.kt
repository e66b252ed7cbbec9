/*
 * Implements ChatDao on a RoomDatabase by writing its SQL and binding values by hand. Three insert
 * adapters are built once in init, each holding an INSERT OR REPLACE statement and binding an
 * entity's fields in column order, and the upsert methods hand them a connection. Each query
 * method prepares its statement inside performSuspending, binds its arguments, looks up column
 * indexes by name, steps through the rows into entities and closes the statement in finally.
 * Writes run inside a transaction on a writable connection, and reads run on a read-only
 * connection with no transaction.
 */
package com.fentato.phone.data.chat

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ChatDao_Impl(
  __db: RoomDatabase,
) : ChatDao {
  /**
   * Every call passes this database to performSuspending, which supplies the connection the
   * statement runs on.
   */
  private val __db: RoomDatabase

  /**
   * Each adapter pairs one statement text with a bind function and is reused by every upsert call
   * of its entity type.
   */
  private val __insertAdapterOfConversationEntity: EntityInsertAdapter<ConversationEntity>

  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity>

  private val __insertAdapterOfConversationMemberEntity:
      EntityInsertAdapter<ConversationMemberEntity>
  init {
    this.__db = __db
    // The column list and the placeholder order must match the bind indexes below, from id at 1
    // through lastMessageAt at 8, so adding a column means changing both.
    this.__insertAdapterOfConversationEntity = object : EntityInsertAdapter<ConversationEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `chat_conversations` (`id`,`type`,`name`,`peerUserId`,`peerEmail`,`unreadCount`,`createdAt`,`lastMessageAt`) VALUES (?,?,?,?,?,?,?,?)"

      // SQLite parameters are 1-based, so index 1 fills the first placeholder.
      protected override fun bind(statement: SQLiteStatement, entity: ConversationEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.type)
        // Nullable fields go through bindNull because bindText takes a non-null String, which lets
        // name, peerUserId and peerEmail be stored as NULL.
        val _tmpName: String? = entity.name
        if (_tmpName == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpName)
        }
        val _tmpPeerUserId: String? = entity.peerUserId
        if (_tmpPeerUserId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpPeerUserId)
        }
        val _tmpPeerEmail: String? = entity.peerEmail
        if (_tmpPeerEmail == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpPeerEmail)
        }
        // Integers are stored as 64-bit longs, and reading them back with toInt restores the Int.
        statement.bindLong(6, entity.unreadCount.toLong())
        statement.bindText(7, entity.createdAt)
        statement.bindText(8, entity.lastMessageAt)
      }
    }
    // Of the nine placeholders, plaintext at 8 is the only nullable one, so upserting a message
    // whose plaintext is null replaces any plaintext stored for that row.
    this.__insertAdapterOfMessageEntity = object : EntityInsertAdapter<MessageEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `chat_messages` (`id`,`conversationId`,`senderDeviceId`,`senderUserId`,`clientMessageId`,`ciphertext`,`encryptionVersion`,`plaintext`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.conversationId)
        statement.bindText(3, entity.senderDeviceId)
        statement.bindText(4, entity.senderUserId)
        statement.bindText(5, entity.clientMessageId)
        statement.bindText(6, entity.ciphertext)
        statement.bindLong(7, entity.encryptionVersion.toLong())
        val _tmpPlaintext: String? = entity.plaintext
        if (_tmpPlaintext == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpPlaintext)
        }
        statement.bindText(9, entity.createdAt)
      }
    }
    this.__insertAdapterOfConversationMemberEntity = object :
        EntityInsertAdapter<ConversationMemberEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `chat_members` (`memberKey`,`conversationId`,`userId`,`email`,`role`,`joinedAt`,`leftAt`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ConversationMemberEntity) {
        statement.bindText(1, entity.memberKey)
        statement.bindText(2, entity.conversationId)
        statement.bindText(3, entity.userId)
        val _tmpEmail: String? = entity.email
        if (_tmpEmail == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpEmail)
        }
        statement.bindText(5, entity.role)
        statement.bindText(6, entity.joinedAt)
        // Like email, leftAt may be stored as NULL, while every other member column is always
        // bound as text.
        val _tmpLeftAt: String? = entity.leftAt
        if (_tmpLeftAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLeftAt)
        }
      }
    }
  }

  /**
   * Writes pass isReadOnly false and inTransaction true, so the insert runs on a writable
   * connection inside a transaction that rolls back if it throws.
   */
  public override suspend fun upsertConversation(entity: ConversationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConversationEntity.insert(_connection, entity)
  }

  public override suspend fun upsertMessage(entity: MessageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, entity)
  }

  /**
   * The whole list goes into that single transaction, so if one row fails none of the list is
   * kept, and an empty list writes nothing.
   */
  public override suspend fun upsertMessages(entities: List<MessageEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, entities)
  }

  public override suspend fun upsertMember(entity: ConversationMemberEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConversationMemberEntity.insert(_connection, entity)
  }

  /**
   * Reads pass isReadOnly true and inTransaction false, so they take a read-only connection and
   * open no transaction.
   */
  public override suspend fun listConversations(): List<ConversationEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM chat_conversations ORDER BY lastMessageAt DESC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Column positions are looked up by name once, before stepping, so a missing column throws
      // here rather than partway through the rows.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfPeerUserId: Int = getColumnIndexOrThrow(_stmt, "peerUserId")
      val _columnIndexOfPeerEmail: Int = getColumnIndexOrThrow(_stmt, "peerEmail")
      val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfLastMessageAt: Int = getColumnIndexOrThrow(_stmt, "lastMessageAt")
      // Each step() that returns true makes one row current, and the loop ends when rows run out,
      // so no match yields an empty list.
      val _result: MutableList<ConversationEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: ConversationEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpType: String
        _tmpType = _stmt.getText(_columnIndexOfType)
        val _tmpName: String?
        if (_stmt.isNull(_columnIndexOfName)) {
          _tmpName = null
        } else {
          _tmpName = _stmt.getText(_columnIndexOfName)
        }
        val _tmpPeerUserId: String?
        if (_stmt.isNull(_columnIndexOfPeerUserId)) {
          _tmpPeerUserId = null
        } else {
          _tmpPeerUserId = _stmt.getText(_columnIndexOfPeerUserId)
        }
        val _tmpPeerEmail: String?
        if (_stmt.isNull(_columnIndexOfPeerEmail)) {
          _tmpPeerEmail = null
        } else {
          _tmpPeerEmail = _stmt.getText(_columnIndexOfPeerEmail)
        }
        val _tmpUnreadCount: Int
        // toInt keeps the low 32 bits, so a stored value outside the Int range wraps.
        _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
        val _tmpCreatedAt: String
        _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
        val _tmpLastMessageAt: String
        _tmpLastMessageAt = _stmt.getText(_columnIndexOfLastMessageAt)
        _item = ConversationEntity(_tmpId,_tmpType,_tmpName,_tmpPeerUserId,_tmpPeerEmail,_tmpUnreadCount,_tmpCreatedAt,_tmpLastMessageAt)
        _result.add(_item)
      }
      _result
    } finally {
      // finally closes the statement whether the rows were read or an exception escaped.
      _stmt.close()
    }
  }

  /**
   * Both before and id are compared as text, character by character, so before = "m5" keeps "m4"
   * and "m10" but drops "m6".
   */
  public override suspend fun listMessages(
    conversationId: String,
    before: String,
    limit: Int,
  ): List<MessageEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String =
        "SELECT * FROM chat_messages WHERE conversationId = ? AND (? = '' OR id < ?) ORDER BY createdAt DESC, id DESC LIMIT ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // _argIndex tracks each placeholder's position in the order the ? marks appear in the SQL.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, conversationId)
      _argIndex = 2
      // The same before value fills two placeholders, the empty check and the id bound, because
      // positional parameters are not shared between ? marks.
      _stmt.bindText(_argIndex, before)
      _argIndex = 3
      _stmt.bindText(_argIndex, before)
      _argIndex = 4
      // SQLite treats a negative LIMIT as no limit and a LIMIT of 0 as returning no rows.
      _stmt.bindLong(_argIndex, limit.toLong())
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
      val _columnIndexOfSenderDeviceId: Int = getColumnIndexOrThrow(_stmt, "senderDeviceId")
      val _columnIndexOfSenderUserId: Int = getColumnIndexOrThrow(_stmt, "senderUserId")
      val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
      val _columnIndexOfCiphertext: Int = getColumnIndexOrThrow(_stmt, "ciphertext")
      val _columnIndexOfEncryptionVersion: Int = getColumnIndexOrThrow(_stmt, "encryptionVersion")
      val _columnIndexOfPlaintext: Int = getColumnIndexOrThrow(_stmt, "plaintext")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _result: MutableList<MessageEntity> = mutableListOf()
      // Non-null columns are read with getText directly, and only plaintext checks isNull first,
      // matching how the message adapter binds it.
      while (_stmt.step()) {
        val _item: MessageEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpConversationId: String
        _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
        val _tmpSenderDeviceId: String
        _tmpSenderDeviceId = _stmt.getText(_columnIndexOfSenderDeviceId)
        val _tmpSenderUserId: String
        _tmpSenderUserId = _stmt.getText(_columnIndexOfSenderUserId)
        val _tmpClientMessageId: String
        _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
        val _tmpCiphertext: String
        _tmpCiphertext = _stmt.getText(_columnIndexOfCiphertext)
        val _tmpEncryptionVersion: Int
        _tmpEncryptionVersion = _stmt.getLong(_columnIndexOfEncryptionVersion).toInt()
        val _tmpPlaintext: String?
        if (_stmt.isNull(_columnIndexOfPlaintext)) {
          _tmpPlaintext = null
        } else {
          _tmpPlaintext = _stmt.getText(_columnIndexOfPlaintext)
        }
        val _tmpCreatedAt: String
        _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
        _item =
            MessageEntity(_tmpId,_tmpConversationId,_tmpSenderDeviceId,_tmpSenderUserId,_tmpClientMessageId,_tmpCiphertext,_tmpEncryptionVersion,_tmpPlaintext,_tmpCreatedAt)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Only the plaintext column is selected, so index 0 is read directly without a name lookup.
   */
  public override suspend fun plaintextFor(id: String): String? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT plaintext FROM chat_messages WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      val _result: String?
      if (_stmt.step()) {
        val _tmp: String?
        if (_stmt.isNull(0)) {
          _tmp = null
        } else {
          _tmp = _stmt.getText(0)
        }
        _result = _tmp
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The query has no LIMIT, so only the first row is stepped to (the newest by createdAt, then
   * id), and the rest are dropped when the statement closes.
   */
  public override suspend fun latestMessage(conversationId: String): MessageEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM chat_messages WHERE conversationId = ? ORDER BY createdAt DESC, id DESC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, conversationId)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
      val _columnIndexOfSenderDeviceId: Int = getColumnIndexOrThrow(_stmt, "senderDeviceId")
      val _columnIndexOfSenderUserId: Int = getColumnIndexOrThrow(_stmt, "senderUserId")
      val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
      val _columnIndexOfCiphertext: Int = getColumnIndexOrThrow(_stmt, "ciphertext")
      val _columnIndexOfEncryptionVersion: Int = getColumnIndexOrThrow(_stmt, "encryptionVersion")
      val _columnIndexOfPlaintext: Int = getColumnIndexOrThrow(_stmt, "plaintext")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _result: MessageEntity?
      if (_stmt.step()) {
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpConversationId: String
        _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
        val _tmpSenderDeviceId: String
        _tmpSenderDeviceId = _stmt.getText(_columnIndexOfSenderDeviceId)
        val _tmpSenderUserId: String
        _tmpSenderUserId = _stmt.getText(_columnIndexOfSenderUserId)
        val _tmpClientMessageId: String
        _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
        val _tmpCiphertext: String
        _tmpCiphertext = _stmt.getText(_columnIndexOfCiphertext)
        val _tmpEncryptionVersion: Int
        _tmpEncryptionVersion = _stmt.getLong(_columnIndexOfEncryptionVersion).toInt()
        val _tmpPlaintext: String?
        if (_stmt.isNull(_columnIndexOfPlaintext)) {
          _tmpPlaintext = null
        } else {
          _tmpPlaintext = _stmt.getText(_columnIndexOfPlaintext)
        }
        val _tmpCreatedAt: String
        _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
        _result =
            MessageEntity(_tmpId,_tmpConversationId,_tmpSenderDeviceId,_tmpSenderUserId,_tmpClientMessageId,_tmpCiphertext,_tmpEncryptionVersion,_tmpPlaintext,_tmpCreatedAt)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * There is no ORDER BY, so rows come back in whatever order SQLite yields, and members whose
   * leftAt is set are included.
   */
  public override suspend fun listMembers(conversationId: String): List<ConversationMemberEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM chat_members WHERE conversationId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, conversationId)
      val _columnIndexOfMemberKey: Int = getColumnIndexOrThrow(_stmt, "memberKey")
      val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
      val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
      val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
      val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joinedAt")
      val _columnIndexOfLeftAt: Int = getColumnIndexOrThrow(_stmt, "leftAt")
      val _result: MutableList<ConversationMemberEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: ConversationMemberEntity
        val _tmpMemberKey: String
        _tmpMemberKey = _stmt.getText(_columnIndexOfMemberKey)
        val _tmpConversationId: String
        _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
        val _tmpUserId: String
        _tmpUserId = _stmt.getText(_columnIndexOfUserId)
        val _tmpEmail: String?
        if (_stmt.isNull(_columnIndexOfEmail)) {
          _tmpEmail = null
        } else {
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
        }
        val _tmpRole: String
        _tmpRole = _stmt.getText(_columnIndexOfRole)
        val _tmpJoinedAt: String
        _tmpJoinedAt = _stmt.getText(_columnIndexOfJoinedAt)
        val _tmpLeftAt: String?
        if (_stmt.isNull(_columnIndexOfLeftAt)) {
          _tmpLeftAt = null
        } else {
          _tmpLeftAt = _stmt.getText(_columnIndexOfLeftAt)
        }
        _item =
            ConversationMemberEntity(_tmpMemberKey,_tmpConversationId,_tmpUserId,_tmpEmail,_tmpRole,_tmpJoinedAt,_tmpLeftAt)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * One step() runs the DELETE over every conversation row inside a write transaction, and no row
   * count is returned.
   */
  public override suspend fun clearConversations(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM chat_conversations"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deleting an id that is not present is not an error, since the statement simply changes no
   * rows.
   */
  public override suspend fun deleteMessage(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM chat_messages WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every member row whose conversationId matches, and a conversation with no members
   * changes nothing.
   */
  public override suspend fun clearMembers(conversationId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM chat_members WHERE conversationId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, conversationId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps straight to String or Int, so no type converter
     * is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
