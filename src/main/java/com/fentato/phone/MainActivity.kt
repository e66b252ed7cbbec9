/*
 * Builds the app's Compose UI inside one activity and passes an optional conversation id from the
 * launching intent as a deep link. On Android 13 and later it first asks for notification
 * permission if that permission is not yet granted.
 */
package com.fentato.phone

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.content.ContextCompat
import com.fentato.phone.presentation.FentatoNavHost
import com.fentato.phone.presentation.theme.FentatoTheme

class MainActivity : ComponentActivity() {

    private var conversationId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        conversationId = intent?.getStringExtra(EXTRA_CONVERSATION_ID)
        // The extra is removed after being read, so the intent no longer carries it.
        intent?.removeExtra(EXTRA_CONVERSATION_ID)
        requestNotificationPermissionIfNeeded()
        enableEdgeToEdge()

        val app = application as FentatoApp
        val deepLink = conversationId
        // The field is cleared, and only the local copy is captured by the composition as the
        // initial conversation.
        conversationId = null
        setContent {
            FentatoTheme {
                FentatoNavHost(container = app.container, initialConversationId = deepLink)
            }
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // Below API 33 there is no runtime notification permission to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE)
    }

    companion object {
        const val EXTRA_CONVERSATION_ID = "com.fentato.phone.extra.CONVERSATION_ID"
        private const val REQUEST_CODE = 8101
    }
}
