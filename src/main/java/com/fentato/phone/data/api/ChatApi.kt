/*
 * Implements the chat transport by turning each operation into a relative HTTP request on
 * `ApiService`. Request objects are serialized to JSON with the injected `Json` and sent through
 * the `post`, `patch` or `get` helpers. The raw `ResponseBody` is then decoded with the serializer
 * that matches the expected result. All typed calls pass through `execute`, which checks the
 * status before decoding. The two delete calls go through `executeUnit` and never read a success
 * body.
 */
package com.fentato.phone.data.api

import com.fentato.phone.data.models.chat.ConversationListResponse
import com.fentato.phone.data.models.chat.ConversationResponse
import com.fentato.phone.data.models.chat.ConversationUpdate
import com.fentato.phone.data.models.chat.DirectConversationCreate
import com.fentato.phone.data.models.chat.GroupConversationCreate
import com.fentato.phone.data.models.chat.MarkReadRequest
import com.fentato.phone.data.models.chat.MarkReadResponse
import com.fentato.phone.data.models.chat.MemberAdd
import com.fentato.phone.data.models.chat.MemberListResponse
import com.fentato.phone.data.models.chat.MemberRead
import com.fentato.phone.data.models.chat.MessageCreate
import com.fentato.phone.data.models.chat.MessageRead
import com.fentato.phone.data.models.chat.PaginatedMessages
import com.fentato.phone.data.models.chat.UserPublicInfo
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Concrete [ChatTransport] backed by [ApiService] + kotlinx-serialization.
 *
 * Paths are relative (`api/v1/...`, no leading `"/"`). Non-2xx responses throw [ApiException]
 * carrying the status code and the raw error body.
 */
class ChatApi(
    private val raw: ApiService,
    private val json: Json,
) : ChatTransport {

    /**
     * `CONV` is public, so other code can build conversation paths with the same prefix. Every
     * conversation, member and message route here is formed by appending to it.
     */
    companion object {
        private const val JSON_MEDIA = "application/json; charset=utf-8"
        const val CONV = "api/v1/conversations"
    }

    // Explicit list serializer for the user-search result.
    private val LIST_USER_SER: KSerializer<List<UserPublicInfo>> =
        ListSerializer(UserPublicInfo.serializer())

    // ---- Conversations ---------------------------------------------------------------

    override suspend fun listConversations(): ConversationListResponse =
        get(CONV, ConversationListResponse.serializer())

    override suspend fun startDirectChat(userId: String): ConversationResponse =
        post("$CONV/direct", DirectConversationCreate(userId),
            DirectConversationCreate.serializer(), ConversationResponse.serializer())

    override suspend fun createGroup(name: String, memberIds: List<String>): ConversationResponse =
        post("$CONV/group", GroupConversationCreate(name, memberIds),
            GroupConversationCreate.serializer(), ConversationResponse.serializer())

    /**
     * The `id` is placed into the path as given, with no encoding.
     */
    override suspend fun getConversation(id: String): ConversationResponse =
        get("$CONV/$id", ConversationResponse.serializer())

    /**
     * Uses PATCH on the same conversation path that `getConversation` reads with GET.
     */
    override suspend fun renameGroup(id: String, name: String): ConversationResponse =
        patch("$CONV/$id", ConversationUpdate(name), ConversationUpdate.serializer(),
            ConversationResponse.serializer())

    /**
     * Uses DELETE on the conversation path itself, the same path that `getConversation` reads, and
     * discards any response body.
     */
    override suspend fun leaveConversation(id: String) {
        executeUnit(raw.delete("$CONV/$id"))
    }

    /**
     * The server's wrapper is unwrapped here, so callers receive only its `items` list.
     */
    override suspend fun listMembers(conversationId: String): List<MemberRead> =
        get("$CONV/$conversationId/members", MemberListResponse.serializer()).items

    override suspend fun addMember(conversationId: String, userId: String): MemberRead =
        post("$CONV/$conversationId/members", MemberAdd(userId), MemberAdd.serializer(),
            MemberRead.serializer())

    override suspend fun removeMember(conversationId: String, userId: String) {
        executeUnit(raw.delete("$CONV/$conversationId/members/$userId"))
    }

    // ---- Messages --------------------------------------------------------------------

    /** Builds the relative messages URL with `limit` and, when given, the `before` cursor. */
    fun messagesUrl(conversationId: String, limit: Int, before: String?): String {
        // For example, ("c1", 50, null) yields "api/v1/conversations/c1/messages?limit=50", and
        // with before "m9" it yields "...messages?limit=50&before=m9".
        val sb = StringBuilder("$CONV/$conversationId/messages")
        sb.append("?limit=").append(limit)
        // The `before` value is appended exactly as given. When it is null the parameter is left
        // out entirely rather than sent empty.
        if (before != null) sb.append("&before=").append(before)
        return sb.toString()
    }

    /**
     * The defaults for `limit` and `before` come from `ChatTransport`, because an override cannot
     * redeclare them.
     */
    override suspend fun getMessages(
        conversationId: String,
        limit: Int,
        before: String?,
    ): PaginatedMessages = get(messagesUrl(conversationId, limit, before), PaginatedMessages.serializer())

    override suspend fun sendMessage(conversationId: String, message: MessageCreate): MessageRead =
        post("$CONV/$conversationId/messages", message, MessageCreate.serializer(),
            MessageRead.serializer())

    override suspend fun markRead(conversationId: String, messageId: String): MarkReadResponse =
        post("$CONV/$conversationId/read", MarkReadRequest(messageId), MarkReadRequest.serializer(),
            MarkReadResponse.serializer())

    // ---- User search -----------------------------------------------------------------

    override suspend fun searchUsers(query: String, limit: Int): List<UserPublicInfo> {
        // The query text is encoded before it goes into the URL. The `limit` is an Int, so it
        // needs no encoding.
        val q = urlEncodeQuery(query)
        val path = "api/v1/users/search?q=$q&limit=$limit"
        return get(path, LIST_USER_SER)
    }

    // ---- Transport helpers -----------------------------------------------------------

    private fun asJsonBody(text: String): RequestBody =
        text.toRequestBody(JSON_MEDIA.toMediaType())

    private suspend fun <B : Any, R : Any> post(
        path: String,
        body: B,
        bodySer: KSerializer<B>,
        resultSer: KSerializer<R>,
    ): R {
        // The body is serialized with the caller-supplied serializer and sent as UTF-8 JSON.
        val payload = asJsonBody(json.encodeToString(bodySer, body))
        val response = raw.post(path, payload)
        return execute(response, resultSer)
    }

    private suspend fun <B : Any, R : Any> patch(
        path: String,
        body: B,
        bodySer: KSerializer<B>,
        resultSer: KSerializer<R>,
    ): R {
        val payload = asJsonBody(json.encodeToString(bodySer, body))
        val response = raw.patch(path, payload)
        return execute(response, resultSer)
    }

    /**
     * GET has no payload, so only the result serializer is needed.
     */
    private suspend fun <R : Any> get(path: String, resultSer: KSerializer<R>): R {
        val response = raw.get(path)
        return execute(response, resultSer)
    }

    /** Throws [ApiException] on a non-2xx response; otherwise decodes the body, or yields [Unit]
     *  when there is none. */
    @Suppress("UNCHECKED_CAST")
    private fun <R : Any> execute(
        response: Response<ResponseBody>,
        resultSer: KSerializer<R>,
    ): R {
        // For a non-2xx response Retrofit leaves `body()` null and puts the payload in
        // `errorBody()`, which the check below reads.
        val body = response.body()
        if (!response.isSuccessful) {
            throw ApiException(response.code(), response.errorBody()?.string())
        }
        // `string()` consumes the body stream, so it is read exactly once here.
        val text: String? = body?.string()
        // A missing body produces `Unit` cast to `R`, which suits only callers that expect no
        // content.
        return if (text != null) json.decodeFromString(resultSer, text) else Unit as R
    }

    /** Throws [ApiException] on a non-2xx response; the body is otherwise discarded. */
    private fun executeUnit(response: Response<ResponseBody>) {
        // Same status check as `execute`, used by both delete calls.
        if (!response.isSuccessful) {
            throw ApiException(response.code(), response.errorBody()?.string())
        }
    }

    /** Minimal query-value encoder: percent-encodes space, `&`, `=`, `+`, `%` and `#`; every other
     *  character is passed through unchanged. */
    private fun urlEncodeQuery(value: String): String {
        // The builder is pre-sized to the input length, and it grows when escapes make the output
        // longer.
        val sb = StringBuilder(value.length)
        // Each character is handled once, so escaping `%` cannot double-encode an escape produced
        // earlier. For example, "a b&c" becomes "a%20b%26c", and a literal "%20" becomes "%2520".
        for (c in value) {
            when (c) {
                ' ' -> sb.append("%20")
                '&' -> sb.append("%26")
                '=' -> sb.append("%3D")
                '+' -> sb.append("%2B")
                '%' -> sb.append("%25")
                '#' -> sb.append("%23")
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }
}
