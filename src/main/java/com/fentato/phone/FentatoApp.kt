package com.fentato.phone

import android.app.Application
import com.fentato.phone.push.FentatoFcmService

/**
 * Process-level entry point: it owns the [AppContainer], a process-lived
 * composition root whose dependencies outlive activity recreation.
 */
class FentatoApp : Application() {

    /**
     * Reading this before onCreate assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        protected set

    override fun onCreate() {
        super.onCreate()
        // Notification channels are created before the container starts.
        FentatoFcmService.ensureMessagesChannel(this)
        FentatoFcmService.ensureCallsChannel(this)
        // One container per process, built once here.
        container = AppContainer(this, baseUrl = BuildConfig.API_BASE_URL)
        container.start()
    }
}
