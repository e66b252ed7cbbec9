package com.fentato.phone.voip

import android.util.Log
import org.linphone.core.Account
import org.linphone.core.AccountParams
import org.linphone.core.Address
import org.linphone.core.AuthInfo
import org.linphone.core.Core
import org.linphone.core.Factory

/**
 * Owns the lifecycle of the app's single SIP identity.
 */
class SipAccountManager(private val linphoneManager: LinphoneManager) {

    @Volatile private var current: SipCredentials? = null
    @Volatile private var currentAccount: Account? = null

    val isConfigured: Boolean get() = current != null

    /** Idempotent: re-applying identical credentials is a no-op. */
    fun configure(credentials: SipCredentials) {
        // Data-class equality covers all four fields, so changing any one of them, including
        // transport or password, reconfigures. Credentials only cached, or applied to an earlier
        // core, have no account on this core and are applied now.
        val core = linphoneManager.coreOrNull()
        if (current == credentials && core?.accountList?.contains(currentAccount) == true) return

        if (core == null || !LinphoneManager.isCoreReadyState(core.globalState)) {
            // Core not ready yet: only remember the credentials.
            current = credentials
            Log.w(TAG, "SIP account requested before Core is ready; credentials cached")
            return
        }

        try {
            val identity = core.interpretUrl("sip:${credentials.username}@${credentials.domain}")
            // Returning here leaves the existing account, auth info and cached credentials
            // untouched.
            if (identity == null || !identity.isValid) {
                Log.e(TAG, "Invalid SIP identity for ${credentials.username}@${credentials.domain}")
                return
            }
            // Only one SIP identity is kept, so earlier accounts are dropped before the new one is
            // added.
            core.clearAccounts()
            val authInfo = Factory.instance().createAuthInfo(
                "", "", "", "", "", "",
            ).apply {
                realm = ""
                username = credentials.username
                domain = credentials.domain
                password = credentials.password
            }

            // Auth info is replaced along with the account so old passwords do not linger in the
            // core.
            core.clearAllAuthInfo()
            core.addAuthInfo(authInfo)

            val params = core.createAccountParams()
            params.identityAddress = identity
            params.setRegisterEnabled(true)
            params.serverAddr = credentials.domain

            val account = core.createAccount(params)
            val added = core.addAccount(account)
            core.defaultAccount = account
            // Credentials are recorded only after the account is added. If an earlier step throws,
            // a retry with the same credentials is not skipped.
            current = credentials
            currentAccount = account
            core.ensureRegistered()
            Log.i(TAG, "SIP account configured: ${identity.asString()}, registerEnabled=true, " +
                "addResult=$added, accounts=${core.accountList.size}, " +
                "default=${core.defaultAccount?.params?.identityAddress?.asString() ?: "none"}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to configure SIP account for ${credentials.username}@${credentials.domain}", e)
        }
    }

    fun clear() {
        // With no core, e.g. after shutdown, there is nothing to remove; only the local state is reset.
        val core = linphoneManager.coreOrNull()
        val creds = current ?: return
        if (core != null) try {
            currentAccount?.let { core.removeAccount(it) }
            core.clearAllAuthInfo()
            val defaultAccount = core.defaultAccount
            val identity = core.interpretUrl("sip:${creds.username}@${creds.domain}")
            // The default account is reset only when it still points at this identity.
            if (identity != null && defaultAccount != null &&
                defaultAccount.params.identityAddress?.equal(identity) == true
            ) {
                core.defaultAccount = null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to clear SIP account", e)
        }
        // Local state is reset even if removal from the core threw.
        current = null
        currentAccount = null
    }

    private companion object {
        const val TAG = "SipAccountManager"
    }
}
