package com.fentato.phone.data.auth

/**
 * Storage of backend auth tokens; production uses [EncryptedTokenStore].
 */
interface TokenStore {
    /**
     * Both tokens are always written together.
     */
    fun save(accessToken: String, refreshToken: String)
    fun accessToken(): String?
    fun refreshToken(): String?
    fun hasTokens(): Boolean
    fun clear()
}
