/*
 * Extends the Linphone CoreService so that both creation and every start command end by promoting
 * the service to the foreground with the inherited notification. Failures are logged, not thrown.
 */
package com.fentato.phone.voip

import android.content.Intent
import android.util.Log

import org.linphone.core.tools.service.CoreService

/**
 * App-owned foreground service for the Linphone Core.
 */
class FentatoCoreService : CoreService() {
    override fun onCreate() {
        Log.i(TAG, "onCreate start")
        super.onCreate()
        Log.i(TAG, "onCreate done")
        promoteIfNeeded()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand start (mIsInForegroundMode=$mIsInForegroundMode)")
        val result = super.onStartCommand(intent, flags, startId)
        // Runs after the superclass handles the intent, so promotion repeats on each start
        // command.
        promoteIfNeeded()
        Log.i(TAG, "onStartCommand done")
        return result
    }

    fun promoteIfNeeded() {
        try {
            // The channel and notification are built only while the inherited notification is
            // still null.
            if (mServiceNotification == null) {
                createServiceNotificationChannel()
                createServiceNotification()
            }
            startForeground(NOTIFICATION_ID, mServiceNotification)
            mIsInForegroundMode = true
            Log.i(TAG, "promoteIfNeeded: startForeground called, mIsInForegroundMode=true")
        } catch (e: Throwable) {
            // Catching Throwable keeps a refused foreground start from crashing either lifecycle
            // callback, and the flag stays unchanged.
            Log.e(TAG, "promoteIfNeeded failed", e)
        }
    }
    companion object {
        private const val TAG = "FentatoCoreService"
        private const val NOTIFICATION_ID = 1
    }

}
