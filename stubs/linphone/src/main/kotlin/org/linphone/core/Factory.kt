// Stand-in for the Linphone SDK: only the members Fentato Phone calls, no SIP engine or audio.
package org.linphone.core

import android.content.Context

class Factory private constructor() {
    fun setDebugMode(enabled: Boolean, tag: String?) {}

    fun createCore(configPath: String?, factoryConfigPath: String?, context: Context) = Core(context)

    fun createAuthInfo(username: String, userid: String?, password: String?, ha1: String?, realm: String?, domain: String?) =
        AuthInfo(username, password, realm, domain)

    companion object {
        private val factory = Factory()
        fun instance() = factory
    }
}
