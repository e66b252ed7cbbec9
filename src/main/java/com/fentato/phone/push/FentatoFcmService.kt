/*
 * Receives Firebase data pushes and routes them by their "type" field to a new-message path or an
 * incoming-call path; any other type is only logged. A message push is dropped while the chat
 * realtime connection reports connected. Otherwise a coroutine on the IO dispatcher waits for a
 * network, tries the message fetch up to three times, looks up the conversation peer, and posts
 * one replaceable notification that opens MainActivity on that conversation. A call push is
 * dropped when SIP registration is already Ok, and otherwise passes the caller extension to
 * CallPushService.start. Both notification channels are ensured in onCreate, before any push is
 * handled.
 */
package com.fentato.phone.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.fentato.phone.AppContainer
import com.fentato.phone.FentatoApp
import com.fentato.phone.MainActivity
import com.fentato.phone.R
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.linphone.core.RegistrationState

/**
 * FCM data push handler for new chat messages and incoming calls.
 * Message pushes fetch the message and conversation before posting a
 * notification; call pushes wake the call engine via [CallPushService].
 */
class FentatoFcmService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed push coroutine from cancelling others launched on this scope;
     * each launch also wraps its work in runCatching.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Read on every access rather than cached, so it relies on the service's application being a
     * FentatoApp.
     */
    private val container: AppContainer
        get() = (application as FentatoApp).container

    override fun onCreate() {
        super.onCreate()
        ensureMessagesChannel(this)
        ensureCallsChannel(this)
    }

    /**
     * Hands the refreshed token straight to the push token manager; nothing is stored here.
     */
    override fun onNewToken(token: String) {
        container.pushTokenManager.onNewToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A missing type takes the else branch too and logs "push type null not handled".
        when (data["type"]) {
            "message.created" -> handleMessageCreated(data)
            "call.incoming"   -> handleCallIncoming(data)
            else -> Log.d(TAG, "push type ${data["type"]} not handled")
        }
    }

    private fun handleMessageCreated(data: Map<String, String>) {
        if (container.chatRealtime.connected.value) {
            // Skip the push while the realtime socket is connected.
            Log.i(TAG, "message.created ${data["message_id"]} skipped: WS connected")
            return
        }
        // A push without conversation_id or message_id is dropped with no notification.
        val conversationId = data["conversation_id"] ?: return
        val messageId = data["message_id"] ?: return
        Log.i(TAG, "message.created $messageId received; handling push")
        // The work runs on the IO scope so onMessageReceived returns at once; runCatching covers
        // the whole handleCreated chain, including posting the notification.
        scope.launch {
            runCatching { handleCreated(conversationId, messageId) }
                .onFailure { Log.w(TAG, "push message handling failed: ${it.message}") }
        }
    }

    private fun handleCallIncoming(data: Map<String, String>) {
        // Without call_id the push is ignored; the id is used only in log lines.
        val callId = data["call_id"] ?: return
        // Skip if the live SIP path is already registered.
        val regState = container.linphoneManager.registration.value
        // Any state other than Ok falls through and wakes the call engine.
        if (regState == RegistrationState.Ok) {
            Log.i(TAG, "call.incoming $callId skipped: SIP already registered (live path)")
            return
        }
        Log.i(TAG, "call.incoming $callId received (registration=$regState); waking via CallPushService")
        // caller_ext may be absent, in which case null is passed on unchanged.
        val callerExt = data["caller_ext"]
        CallPushService.start(this, callerExt)
    }

    /**
     * Steps run in order: network wait, fetch, then peer lookup. A null text (no network, all
     * fetches failed, or message not found) still leads to a notification, and a failed peer
     * lookup gives the generic body.
     */
    private suspend fun handleCreated(conversationId: String, messageId: String) {
        // Wait for connectivity before fetching the message.
        val decrypted = if (waitForNetwork()) {
            fetchWithRetry(conversationId, messageId)
        } else {
            Log.w(TAG, "push arrived with no network; showing generic notification")
            null
        }
        val sender = runCatching {
            container.chatRepository.getConversation(conversationId).peer
        }.getOrNull()
        showNotification(conversationId, decrypted, sender?.email)
    }

    /**
     * Suspend until the network is reachable, capped at [timeoutMs]. Returns
     * true if a network was (or became) available within the window.
     */
    private suspend fun waitForNetwork(timeoutMs: Long = NETWORK_WAIT_MS): Boolean {
        // Fast path: if the current default network already has internet capability, return true
        // without registering a callback.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val active = cm.activeNetwork
        val capabilities = active?.let { cm.getNetworkCapabilities(it) }
        if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return true
        }
        // Wait for a callback or the timeout, whichever comes first. Whichever of onAvailable or
        // onLost fires first decides the result; a later callback finds it already complete.
        val result = CompletableDeferred<Boolean>()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                result.complete(true)
            }
            override fun onLost(network: Network) {
                result.complete(false)
            }
        }
        cm.registerDefaultNetworkCallback(cb)
        // Unregistered exactly once, whether a callback decided or the timeout did.
        val available = try {
            // With the default 15000 ms, a network that appears after 3 s returns true at about 3
            // s; if no callback fires, withTimeoutOrNull yields null, which the return maps to
            // false.
            withTimeoutOrNull(timeoutMs) { result.await() }
        } finally {
            cm.unregisterNetworkCallback(cb)
        }
        return available ?: false
    }

    private suspend fun fetchWithRetry(conversationId: String, messageId: String): String? {
        // One entry per attempt, so its length must stay equal to FETCH_ATTEMPTS or delays[i] goes
        // out of range. With 2000 ms retries the third attempt starts about 4 s after the first,
        // plus fetch time.
        val delays = longArrayOf(0L, FETCH_RETRY_MS, FETCH_RETRY_MS)
        var lastError: Throwable? = null
        repeat(FETCH_ATTEMPTS) { i ->
            // No wait before the first attempt; each retry waits FETCH_RETRY_MS.
            if (delays[i] > 0L) delay(delays[i])
            try {
                val repo = container.chatRepository
                repo.ensureInitialized()
                val msgs = repo.loadMessages(conversationId, PAGE_SIZE, null)
                // Returning here leaves the whole function. A load that succeeds but lacks
                // messageId among the first PAGE_SIZE messages returns null without retrying; only
                // a thrown error leads to another attempt.
                return msgs.firstOrNull { it.id == messageId }?.text
            } catch (t: Throwable) {
                lastError = t
            }
        }
        // Logged only when every attempt threw.
        lastError?.let { Log.w(TAG, "push fetch failed after $FETCH_ATTEMPTS tries: ${it.message}") }
        return null
    }

    private fun showNotification(
        conversationId: String,
        text: String?,
        senderName: String?,
    ) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // On API 33 and above nothing is posted when the app's notifications are off; on older
        // versions notify is still called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!nm.areNotificationsEnabled()) return
        }
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(MainActivity.EXTRA_CONVERSATION_ID, conversationId)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every push reuse one PendingIntent, so its
        // conversation extra is overwritten by the latest push.
        val pending = PendingIntent.getActivity(
            this, 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE,
        )
        // The notification text is the sender, not the message body.
        val body = senderName ?: getString(R.string.notification_new_message)
        val notification = NotificationCompat.Builder(this, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.notification_new_message))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(pending)
            .build()
        nm.notify(NOTIFICATION_ID, notification)
        // Logs only whether text was fetched, never the text itself.
        Log.i(TAG, "notification posted for conv=$conversationId text=${if (text == null) "<generic>" else "<fetched>"}")
    }

    companion object {
        const val CHANNEL_MESSAGES = "messages"
        const val CHANNEL_CALLS = "calls"

        private const val TAG = "FentatoFcmService"
        // Single notification id: each new push replaces the previous one.
        private const val NOTIFICATION_ID = 8001
        /**
         * Must match the size of the delays array in fetchWithRetry.
         */
        private const val FETCH_ATTEMPTS = 3
        private const val FETCH_RETRY_MS = 2_000L
        private const val NETWORK_WAIT_MS = 15_000L
        private const val PAGE_SIZE = 50

        /**
         * Returns early when the channel already exists, so calling it on every onCreate leaves an
         * existing channel as it is.
         */
        fun ensureMessagesChannel(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL_MESSAGES) != null) return
            val channel = NotificationChannel(
                CHANNEL_MESSAGES,
                context.getString(R.string.notification_channel_messages),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.notification_channel_messages_desc)
            }
            nm.createNotificationChannel(channel)
        }

        /**
         * Same create-once pattern for the calls channel; this class posts nothing on it itself.
         */
        fun ensureCallsChannel(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL_CALLS) != null) return
            val channel = NotificationChannel(
                CHANNEL_CALLS,
                context.getString(R.string.notification_channel_calls),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.notification_channel_calls_desc)
            }
            nm.createNotificationChannel(channel)
        }
    }
}
