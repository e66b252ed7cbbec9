package com.fentato.phone

import android.app.Activity
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fentato.phone.launch.HostRunner
import com.fentato.phone.testing.Backend
import com.fentato.phone.testing.signInNewUser
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J16: the microphone refused in the permission dialog (the granted case is in CallJobsTest). */
@RunWith(HostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DialerPermissionTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as FentatoApp

    @Before
    fun backend() = Backend.start()

    @Test
    fun deniedMicrophonePlacesNoCall() {
        rule.signInNewUser(app)
        rule.onNodeWithText("Dialer").performClick()
        "123".forEach { rule.onNode(hasText("$it") and hasClickAction()).performClick() }
        rule.dismissNotificationsRequest()
        rule.onNode(hasText("Call") and hasClickAction()).performClick()
        val asked = shadowOf(rule.activity).lastRequestedPermission
        rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.waitForIdle()
        assertNull(app.container.linphoneManager.currentCall.value)
    }
}

/**
 * Answers MainActivity's start-up notifications request through the framework (the dialog
 * dismissed); Android cancels at once any other permission request while that one is open.
 */
fun AndroidComposeTestRule<*, *>.dismissNotificationsRequest() = shadowOf(activity).run {
    receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
}
