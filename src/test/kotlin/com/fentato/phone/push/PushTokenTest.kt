package com.fentato.phone.push

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fentato.phone.MainActivity
import com.fentato.phone.launch.HostRunner
import com.fentato.phone.testing.Backend
import com.fentato.phone.testing.HttpLog
import com.fentato.phone.testing.PushParty
import com.fentato.phone.testing.await
import com.fentato.phone.testing.fcm
import com.fentato.phone.testing.signIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

private const val PUSH = "api/v1/push/token"

/** Push token registration and PushTokenManager's rules, seen in the app's HTTP log (the backend offers no read of push tokens). */
@RunWith(HostRunner::class)
@Config(qualifiers = "h1000dp")
class PushTokenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val http = HttpLog()

    @After fun down() = http.close()

    companion object {
        @JvmStatic @BeforeClass fun backend() = Backend.start()
    }

    private fun signOut(times: Int) {
        rule.onNodeWithText("Sign out").performClick()
        rule.await { http.statuses("POST", "auth/logout").size == times }
        rule.await { rule.onAllNodesWithText("Create account").fetchSemanticsNodes().isNotEmpty() }
    }

    /** A token handed over while signed in is registered for this device; signing out removes it. */
    @Test
    fun tokenRegisteredWhileSignedInAndRemovedOnSignOut() {
        rule.signIn(PushParty(rule.activity).register())
        fcm().onNewToken("token-j19")
        rule.await { http.statuses("PUT", PUSH).isNotEmpty() }
        assertEquals(listOf(204), http.statuses("PUT", PUSH))
        signOut(1)
        assertEquals(listOf(204), http.statuses("DELETE", PUSH))
    }

    /** A token from while signed out is kept, not sent; Firebase's own fetch at sign-in fails quietly; removal happens once. */
    @Test
    fun signedOutTokenKeptNotSentAndRemovedOnce() {
        val user = PushParty(rule.activity).register()
        fcm().onNewToken("token-early")
        rule.signIn(user)
        rule.await { ShadowLog.getLogsForTag("PushTokenManager").any { "FCM token fetch failed" in it.msg } }
        signOut(1)
        rule.signIn(user)
        signOut(2)
        assertEquals(emptyList<Int>(), http.statuses("PUT", PUSH))
        assertEquals(listOf(204), http.statuses("DELETE", PUSH))
    }
}
