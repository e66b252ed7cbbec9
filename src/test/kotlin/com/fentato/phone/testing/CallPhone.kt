package com.fentato.phone.testing

import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fentato.phone.FentatoApp
import com.fentato.phone.data.auth.AuthState
import com.fentato.phone.voip.SipUiState
import kotlinx.serialization.json.jsonObject
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.robolectric.Shadows.shadowOf

/** Waits for [condition], running what the main looper holds (stand-in callbacks, coroutine resumptions) meanwhile. */
fun AndroidComposeTestRule<*, *>.until(timeoutMs: Long = 10_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }

/** A new user signs in on the login screen like a person would; returns once SIP is online. */
fun AndroidComposeTestRule<*, *>.signInNewUser(app: FentatoApp): String {
    val email = Rest.email("calls").also { Rest.register(it) }
    until(15_000) { app.container.authSession.state.value == AuthState.LoggedOut }
    onNode(hasText("Email") and hasSetTextAction()).performTextInput(email)
    onNode(hasText("Password") and hasSetTextAction()).performTextInput(Rest.PW)
    onNode(hasText("Sign in") and hasClickAction()).performClick()
    until(20_000) { app.container.sipSession.state.value is SipUiState.Online }
    return app.container.sipSession.extension!!
}

/** Every call state a core reports, and its last call. */
class CallLog : CoreListenerStub() {
    val states = mutableListOf<Pair<Call.State, String>>()
    var call: Call? = null
    override fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) {
        this.call = call
        states += state to message
    }
}

/**
 * The other phone on the Linphone stand-in's exchange: a second user and device on the backend
 * stand-in, and a second Core registered with that device's SIP account. Its context keeps it
 * from starting or stopping the app's call service, as a separate device would.
 */
class OtherPhone(app: Context) {
    val log = CallLog()
    val extension: String
    private val core: Core

    init {
        val other = Rest.register(Rest.email("other"))
        val sip = other.call("GET", "api/v1/devices/${other.devices().single().s("id")}/sip").second!!.jsonObject
        fun s(k: String) = sip.s(k)
        extension = s("extension")
        val own = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent): ComponentName? = null
            override fun stopService(name: Intent) = false
        }
        val f = Factory.instance()
        core = f.createCore(null, null, own).apply {
            addListener(log)
            start()
            addAuthInfo(f.createAuthInfo(s("username"), null, s("sip_password"), null, null, s("sip_host")))
            val params = createAccountParams()
            params.identityAddress = interpretUrl("sip:${s("username")}@${s("sip_host")}")
            params.setRegisterEnabled(true)
            val account = createAccount(params)
            addAccount(account)
            defaultAccount = account
            ensureRegistered()
        }
    }

    fun dial(extension: String) = core.inviteAddress(core.interpretUrl("sip:$extension@127.0.0.1")!!)

    fun last() = log.states.lastOrNull()
}
