package com.fentato.phone.data.chat

import com.fentato.phone.data.api.ServerDeviceIdResolver
import com.fentato.phone.data.auth.TokenStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.TimeUnit

/**
 * A client for the chat realtime socket: connects to the
 * `/api/v1/ws` WebSocket, parses the JSON event stream into
 * [ChatEvent]s, flips [connected] accordingly, and reconnects on drops
 * for as long as [start] was requested.
 */
class ChatRealtime(
    private val httpBase: String,
    private val tokenStore: TokenStore,
    private val deviceId: () -> String,
    private val json: Json,
    /** Optional async resolver for the server-side device id. When absent
     *  or when it returns null, the sync [deviceId] is used instead. */
    private val serverDeviceId: ServerDeviceIdResolver? = null,
) {
    /**
     * Reads never time out because the socket sits idle between events; the 25 s ping detects a
     * dead link and surfaces it through onFailure instead.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(25, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The buffer lets tryEmit succeed from socket callbacks without suspending; once 128 events
     * are waiting on slow collectors, further events are dropped.
     */
    private val _events = MutableSharedFlow<ChatEvent>(extraBufferCapacity = 128)
    val events: SharedFlow<ChatEvent> = _events.asSharedFlow()

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    @Volatile private var socket: WebSocket? = null
    @Volatile private var started = false
    /** Raised by each stop(), so a connect or socket of an earlier start can tell it is stale. */
    @Volatile private var generation = 0

    internal fun connectedForTesting(connected: Boolean) {
        _connected.value = connected
    }

    /** Opens the socket once; later reconnects are driven by `settle()`. */
    fun start() {
        if (started) return
        started = true
        connect()
    }

    /**
     * Clearing started and raising the generation before closing keeps the resulting onClosed
     * callback from reconnecting, even once start() has run again.
     */
    fun stop() {
        started = false
        generation++
        socket?.close(1000, "sign out")
        socket = null
        _connected.value = false
    }

    private suspend fun wsUrl(): String? {
        val token = tokenStore.accessToken() ?: return null
        val base = httpBase.trimEnd('/')
        val ws = when {
            base.startsWith("https://") -> "wss://" + base.removePrefix("https://")
            base.startsWith("http://") -> "ws://" + base.removePrefix("http://")
            else -> return null
        }
        // Prefer the server-resolved device id, falling back to the local
        // one; if resolving throws, the device_id parameter is left out.
        val resolvedDeviceId = runCatching { serverDeviceId?.resolve() ?: deviceId() }.getOrNull()
        return if (resolvedDeviceId != null) {
            "$ws/api/v1/ws?device_id=$resolvedDeviceId&token=$token"
        } else {
            "$ws/api/v1/ws?token=$token"
        }
    }

    private fun connect() {
        // A reconnect requested after stop does nothing.
        if (!started) return
        val myGeneration = generation
        scope.launch {
            // With no token or an unsupported scheme this attempt ends quietly and no retry is
            // scheduled, since settle is never reached.
            val url = wsUrl() ?: return@launch
            // stop() may have run while the url was resolved.
            if (myGeneration != generation) return@launch
            val request = Request.Builder().url(url).build()
            socket = client.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    _connected.value = true
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Plain "pong" text frames are not JSON and are skipped before parsing.
                    if (text == "pong") return
                    parseEvent(text)
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Answering the server's close completes the handshake so onClosed fires and
                    // settle runs.
                    webSocket.close(1000, null)
                }

                // A socket that stop() let go does not settle, so it can't reconnect after a new start.
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (myGeneration == generation) settle(code)
                }

                // Failures are reported with 1006, the WebSocket code for abnormal closure.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (myGeneration == generation) settle(1006)
                }
            })
        }
    }

    /**
     * Every close or failure emits Disconnected and, while started, reconnects at once with no
     * delay.
     */
    private fun settle(closeCode: Int) {
        _connected.value = false
        _events.tryEmit(ChatEvent.Disconnected)
        if (started) connect()
    }

    private fun parseEvent(text: String) {
        // Frames that aren't a JSON object, or fail to parse, are dropped.
        val obj = try {
            json.parseToJsonElement(text) as? JsonObject
        } catch (e: Exception) {
            null
        } ?: return
        val type = obj["type"]?.jsonPrimitive?.content ?: return
        val conversationId = obj["conversation_id"]?.jsonPrimitive?.content

        val event = when (type) {
            "connected" -> ChatEvent.Connected
            "conversation.updated" -> {
                // Conversation events without conversation_id are dropped; other missing ids
                // become "".
                if (conversationId == null) null
                else ChatEvent.ConversationUpdated(
                    conversationId = conversationId,
                    name = obj["name"]?.let { if (it is JsonNull) null else it }?.jsonPrimitive?.content,
                )
            }
            "message.created" -> {
                if (conversationId == null) null
                else ChatEvent.MessageCreated(
                    conversationId = conversationId,
                    messageId = obj["message_id"]?.jsonPrimitive?.content ?: "",
                    senderUserId = obj["sender_user_id"]?.jsonPrimitive?.content ?: "",
                    senderDeviceId = obj["sender_device_id"]?.jsonPrimitive?.content ?: "",
                )
            }
            "conversation.member_removed" -> {
                if (conversationId == null) null
                else ChatEvent.MemberRemoved(
                    conversationId = conversationId,
                    userId = obj["user_id"]?.jsonPrimitive?.content ?: "",
                )
            }
            "conversation.member_added" -> {
                if (conversationId == null) null
                else ChatEvent.MemberAdded(
                    conversationId = conversationId,
                    userId = obj["user_id"]?.jsonPrimitive?.content ?: "",
                )
            }
            "read.updated" -> {
                if (conversationId == null) null
                else ChatEvent.ReadUpdated(
                    conversationId = conversationId,
                    userId = obj["user_id"]?.jsonPrimitive?.content ?: "",
                    messageId = obj["message_id"]?.jsonPrimitive?.content ?: "",
                )
            }
            else -> null
        }
        event?.let { _events.tryEmit(it) }
    }
}
