// Stand-in for the Linphone SDK: accounts, addresses, credentials and audio devices as plain values.
package org.linphone.core

class Account internal constructor(internal val core: Core, val params: AccountParams) {
    internal val username get() = params.identityAddress?.username.orEmpty()
}

class AccountParams internal constructor() {
    var identityAddress: Address? = null
    var serverAddr: String? = null
    internal var register = false
    fun setRegisterEnabled(enabled: Boolean) { register = enabled }
}

class Address(val username: String, val domain: String?) {
    val isValid get() = username.isNotEmpty()
    fun asString() = "sip:$username" + (domain?.let { "@$it" } ?: "")
    fun equal(other: Address) = asString() == other.asString()
}

class AuthInfo internal constructor(var username: String?, var password: String?, var realm: String?, var domain: String?)

/**
 * Has no members here, unlike the SDK's ProxyConfig, which carries the proxy's settings.
 */
class ProxyConfig internal constructor()

class AudioDevice internal constructor(val type: Type) {
    enum class Type { Earpiece, Speaker }
}
