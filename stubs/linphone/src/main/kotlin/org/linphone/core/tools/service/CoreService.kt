// Stand-in for the Linphone SDK: the foreground service base class that keeps a call's process alive.
package org.linphone.core.tools.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

open class CoreService : Service() {
    protected var mIsInForegroundMode = false
    protected var mServiceNotification: Notification? = null

    protected fun createServiceNotificationChannel() = (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
        .createNotificationChannel(NotificationChannel(CHANNEL_ID, "Calls in progress", NotificationManager.IMPORTANCE_LOW))

    protected fun createServiceNotification() {
        mServiceNotification = Notification.Builder(this, CHANNEL_ID).setContentTitle(applicationInfo.loadLabel(packageManager))
            .setContentText("Call in progress").setSmallIcon(applicationInfo.icon).setOngoing(true).build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private companion object {
        const val CHANNEL_ID = "core_service"
    }
}
