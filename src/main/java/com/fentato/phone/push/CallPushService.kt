/*
 * Keeps the process in the foreground after a call push until the pushed call has come and gone.
 * Each start command posts the ongoing call notification and restarts one watch coroutine on the
 * engine's currentCall flow. That coroutine stops the service if no live call appears within 30 s,
 * or 5 s after the call becomes null or Ended. onDestroy cancels both the watch and the scope.
 */
package com.fentato.phone.push

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.fentato.phone.AppContainer
import com.fentato.phone.FentatoApp
import com.fentato.phone.MainActivity
import com.fentato.phone.R
import com.fentato.phone.voip.CallPhase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Foreground service started on a call push. It keeps the process alive while
 * waiting for the incoming call to appear, and stops when no call shows up within
 * the wake-up window or shortly after the call has ended.
 */
class CallPushService : Service() {

    /**
     * Main.immediate handles flow updates on the main thread without an extra dispatch.
     * SupervisorJob keeps one failed child from cancelling the scope, which onDestroy cancels as a
     * whole.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Only one watch runs at a time; a new start command replaces it.
     */
    private var watchJob: Job? = null

    private val container: AppContainer
        get() = (application as FentatoApp).container

    override fun onCreate() {
        super.onCreate()
        // The calls channel must exist before a notification that uses it is posted.
        FentatoFcmService.ensureCallsChannel(this)
        // Entering the foreground here, with generic text, meets the deadline after
        // startForegroundService even before onStartCommand runs.
        startInForeground()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Posting again under the same ID replaces the generic notification with one naming the
        // caller, when the intent carries it.
        startInForeground(intent)
        watchCall()
        // If the process is killed, the service is not recreated until a new push starts it.
        return START_NOT_STICKY
    }

    private fun startInForeground(intent: Intent? = null) {
        val notification = buildNotification(intent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun buildNotification(intent: Intent?): Notification {
        val callerExt = intent?.getStringExtra(EXTRA_CALLER_EXT)
        // An empty extension still gets put in the intent by start, but it falls back to the plain
        // text here.
        val text = if (!callerExt.isNullOrEmpty()) {
            getString(R.string.notification_incoming_call_from, callerExt)
        } else {
            getString(R.string.notification_incoming_call)
        }
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val contentIntent = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, FentatoFcmService.CHANNEL_CALLS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(contentIntent)
            .build()
    }

    private fun watchCall() {
        // A second push within the window restarts the 30 s wait from zero.
        watchJob?.cancel()
        watchJob = scope.launch {
            val linphone = container.linphoneManager
            // Wait for the pushed call to reach the engine; give up after the wake-up window.
            val appeared = withTimeoutOrNull(WAKEUP_WINDOW_MS) {
                // A null call, one still in Idle or an earlier call's uncleared Ended does not count.
                // Only a live call ends the wait.
                linphone.currentCall.first { it != null && it.phase != CallPhase.Idle && it.phase != CallPhase.Ended }
            }
            if (appeared == null) {
                Log.i(TAG, "no call within ${WAKEUP_WINDOW_MS}ms of push-wake; stopping (missed)")
                stopSelf()
                return@launch
            }
            Log.i(TAG, "call appeared after push-wake (phase=${appeared.phase}); keeping alive until end")
            // Example: the call turns Ended 12 s after it appeared, so stopSelf runs 5 s later, at
            // 17 s. onDestroy then cancels this collection.
            linphone.currentCall.collect { call ->
                if (call == null || call.phase == CallPhase.Ended) {
                    delay(END_GRACE_MS)
                    stopSelf()
                }
            }
        }
    }

    override fun onDestroy() {
        watchJob?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "CallPushService"
        const val NOTIFICATION_ID = 8002
        const val EXTRA_CALLER_EXT = "com.fentato.phone.extra.CALLER_EXT"
        private const val WAKEUP_WINDOW_MS = 30_000L
        private const val END_GRACE_MS = 5_000L

        /**
         * Starts the service in the foreground; a null callerExt leaves the notification without a
         * caller.
         */
        fun start(context: Context, callerExt: String? = null) {
            val intent = Intent(context, CallPushService::class.java)
            if (callerExt != null) {
                intent.putExtra(EXTRA_CALLER_EXT, callerExt)
            }
            context.startForegroundService(intent)
        }
    }
}
