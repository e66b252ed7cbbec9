/*
 * Builds the app's object graph by hand, with no injection framework, around one shared Json
 * setup, device identity and token store. Init builds the network client first, since its API
 * backs the auth, device, push and SIP parts built after it. The chat and crypto stack (two Room
 * databases, crypto manager, chat API, repository, realtime socket) is built only when first read.
 * Most collaborators get lambdas that read deviceIdentity at call time, not a copied id. One
 * ServerDeviceIdResolver is shared by push, SIP, crypto transport, chat repository and realtime,
 * and start must run after construction.
 */
package com.fentato.phone

import android.content.Context
import androidx.room.Room
import com.fentato.phone.data.api.ChatApi
import com.fentato.phone.data.api.DeviceIdentityHolder
import com.fentato.phone.data.api.FentatoApi
import com.fentato.phone.data.api.NetworkClient
import com.fentato.phone.data.api.ServerDeviceIdResolver
import com.fentato.phone.data.auth.AuthRepository
import com.fentato.phone.data.auth.AuthSession
import com.fentato.phone.data.auth.AuthState
import com.fentato.phone.data.auth.DeviceIdentity
import com.fentato.phone.data.auth.EncryptedSipCredentialStore
import com.fentato.phone.data.auth.EncryptedTokenStore
import com.fentato.phone.data.auth.SipCredentialStore
import com.fentato.phone.data.auth.TokenStore
import com.fentato.phone.data.chat.ChatDb
import com.fentato.phone.data.chat.ChatRealtime
import com.fentato.phone.data.chat.ChatRepository
import com.fentato.phone.data.crypto.ChatCryptoDatabase
import com.fentato.phone.data.crypto.CryptoManager
import com.fentato.phone.data.crypto.KeystoreLocalIdentityStore
import com.fentato.phone.data.crypto.RetrofitCryptoTransport
import com.fentato.phone.data.crypto.RoomChatProtocolStores
import com.fentato.phone.data.push.PushRepository
import com.fentato.phone.data.push.PushTokenManager
import com.fentato.phone.data.repository.DeviceRepository
import com.fentato.phone.domain.usecase.CreateDeviceUseCase
import com.fentato.phone.domain.usecase.GetCurrentUserUseCase
import com.fentato.phone.domain.usecase.GetDevicesUseCase
import com.fentato.phone.domain.usecase.LoginUseCase
import com.fentato.phone.domain.usecase.RefreshTokenUseCase
import com.fentato.phone.domain.usecase.RegisterUserUseCase
import com.fentato.phone.domain.usecase.RevokeDeviceUseCase
import com.fentato.phone.voip.LinphoneManager
import com.fentato.phone.voip.SipAccountManager
import com.fentato.phone.voip.SipSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Constructor defaults build the production token store, Linphone manager and SIP credential
 * store. The base URL default is only a fallback: FentatoApp passes BuildConfig.API_BASE_URL.
 */
class AppContainer(
    context: Context,
    baseUrl: String = "https://api.phone-backend.example/",
    tokenStore: TokenStore = EncryptedTokenStore(context),
    /** Null builds the real [LinphoneManager]. */
    injectedLinphoneManager: LinphoneManager? = null,
    /** Null builds an [EncryptedSipCredentialStore]. */
    injectedSipCredentialStore: SipCredentialStore? = null,
) {
    /**
     * Kept as a property for the lazily built chatRealtime, which needs the same host as the REST
     * client.
     */
    private val baseUrl: String
    /**
     * The application context is kept instead of the given one, so these process-lived objects
     * never hold an Activity.
     */
    private val appContext: Context
    val appScope: CoroutineScope

    val json: Json
    val deviceIdentity: DeviceIdentity
    val tokenStore: TokenStore
    internal val networkClient: NetworkClient
    val api: FentatoApi
    val authRepository: AuthRepository
    val deviceRepository: DeviceRepository
    val serverDeviceId: ServerDeviceIdResolver
    val authSession: AuthSession
    val pushRepository: PushRepository
    val pushTokenManager: PushTokenManager
    val registerUser: RegisterUserUseCase
    val login: LoginUseCase
    val refreshToken: RefreshTokenUseCase
    val getCurrentUser: GetCurrentUserUseCase
    val getDevices: GetDevicesUseCase
    val createDevice: CreateDeviceUseCase
    val revokeDevice: RevokeDeviceUseCase

    /** Single process-level Linphone core — one native core for the whole app. */
    val linphoneManager: LinphoneManager

    /** Pushes backend SIP credentials into Linphone. */
    val sipAccountManager: SipAccountManager

    /** Persistence of this device's SIP credential. */
    val sipCredentialStore: SipCredentialStore

    /** Process-level (logged-in) SIP lifecycle — see [com.fentato.phone.voip.SipSession]. */
    val sipSession: SipSession

    /**
     * Wires the object graph; chat and crypto parts are built lazily on first
     * use, and [start] boots the long-lived parts.
     */
    init {
        this.baseUrl = baseUrl
        appContext = context.applicationContext
        // With SupervisorJob, a failing child coroutine does not cancel its siblings or the scope.
        // Main.immediate runs a launch inline when the caller is already on the main thread.
        appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        // ignoreUnknownKeys makes a payload with extra fields decode instead of throwing. The same
        // instance is handed to the network, push, chat and crypto parts.
        json = Json { ignoreUnknownKeys = true }

        deviceIdentity = DeviceIdentity(appContext)
        this.tokenStore = tokenStore

        // Reads deviceIdentity.id through a getter on every access, so the network client never
        // keeps a snapshot of the id.
        val holder = object : DeviceIdentityHolder {
            override val id: String get() = deviceIdentity.id
        }
        networkClient = NetworkClient(
            baseUrl = baseUrl,
            tokenStore = tokenStore,
            deviceIdentity = holder,
            json = json,
        )
        api = networkClient.api
        // The id lambda is evaluated on each call, so auth requests carry the identity's current
        // value.
        authRepository = AuthRepository(api, tokenStore) { deviceIdentity.id }
        deviceRepository = DeviceRepository(api)
        // Resolves the server-side id of this device, registering it when the server doesn't know it yet.
        serverDeviceId = ServerDeviceIdResolver(
            { api.listDevices() },
            { deviceIdentity.id },
            {
                deviceRepository.createForCurrentIdentity(
                    deviceIdentity.name,
                    deviceIdentity.platform,
                    deviceIdentity.id,
                )
            },
        )
        authSession = AuthSession(authRepository, appScope)
        // Each sign-in may be another user's, with another row for this device: the learned server
        // id is dropped here, collected before the SIP session and push token manager resolve it.
        appScope.launch { authSession.state.collect { if (it is AuthState.Authenticated) serverDeviceId.invalidate() } }
        pushRepository = PushRepository(networkClient.rawService, json)
        pushTokenManager = PushTokenManager(appScope, pushRepository, authSession, serverDeviceId, tokenStore)
        // Set here rather than in AuthRepository's constructor, because pushTokenManager is built
        // after authRepository. Logout then runs removeCurrent first.
        authRepository.beforeLogout = pushTokenManager::removeCurrent
        // Assigned once authSession exists. An expired session reported by the interceptor funnels
        // into the same logout path as a user-initiated one, including the push token removal
        // above.
        networkClient.authInterceptor.onSessionExpired = { authSession.logout() }

        registerUser = RegisterUserUseCase(
            authRepository = authRepository,
            authSession = authSession,
            deviceName = { deviceIdentity.name },
            localPlatform = { deviceIdentity.platform },
            deviceId = { deviceIdentity.id },
        )
        login = LoginUseCase(authRepository, authSession)
        refreshToken = RefreshTokenUseCase(authRepository, authSession)
        getCurrentUser = GetCurrentUserUseCase(authRepository)
        getDevices = GetDevicesUseCase(
            deviceRepository = deviceRepository,
            localDeviceId = { deviceIdentity.id },
            localName = { deviceIdentity.name },
            localPlatform = { deviceIdentity.platform },
        )
        createDevice = CreateDeviceUseCase(
            deviceRepository = deviceRepository,
            deviceName = { deviceIdentity.name },
            localPlatform = { deviceIdentity.platform },
            deviceId = { deviceIdentity.id },
        )
        revokeDevice = RevokeDeviceUseCase(deviceRepository)

        // Calls — the Linphone manager and the SIP credential store are
        // injectable; the default implementations are built otherwise.
        linphoneManager = injectedLinphoneManager ?: LinphoneManager(appContext)
        sipAccountManager = SipAccountManager(linphoneManager)
        sipCredentialStore = injectedSipCredentialStore ?: EncryptedSipCredentialStore(appContext)
        // The SIP session gets the server row id through the shared resolver. After the
        // invalidation on sign-in, it resolves again and may register this device through
        // createForCurrentIdentity.
        sipSession = SipSession(
            scope = appScope,
            api = api,
            store = sipCredentialStore,
            accountManager = sipAccountManager,
            linphone = linphoneManager,
            authSession = authSession,
            deviceIdentifierProvider = { deviceIdentity.id },
            resolveDeviceRowId = { serverDeviceId.resolve() },
        )
    }

    /**
     * Opened lazily, so nothing touches this file until cryptoManager is first read. The crypto
     * store lives in its own file, apart from fentato_chat.db.
     */
    val chatCryptoDb: ChatCryptoDatabase by lazy {
        Room.databaseBuilder(appContext, ChatCryptoDatabase::class.java, "fentato_chat_crypto.db").build()
    }

    val cryptoManager: CryptoManager by lazy {
        // Reading this property also forces chatCryptoDb to open.
        CryptoManager(
            RoomChatProtocolStores(chatCryptoDb.chatCryptoDao(), KeystoreLocalIdentityStore(appContext)),
            RetrofitCryptoTransport(networkClient.rawService, json, serverDeviceId),
            { deviceIdentity.id },
        )
    }

    val chatApi: ChatApi by lazy { ChatApi(networkClient.rawService, json) }

    val chatDb: ChatDb by lazy {
        Room.databaseBuilder(appContext, ChatDb::class.java, "fentato_chat.db").build()
    }

    /**
     * First access forces chatApi, cryptoManager and chatDb as well.
     */
    val chatRepository: ChatRepository by lazy {
        ChatRepository(
            chatApi,
            cryptoManager,
            chatDb.chatDao(),
            { authSession.userOrNull()?.id ?: "" },
            { serverDeviceId.resolve() },
        )
    }

    val chatRealtime: ChatRealtime by lazy {
        // Uses the stored baseUrl and the token store directly, not the NetworkClient, so it does
        // not go through the auth interceptor wired above.
        ChatRealtime(baseUrl, tokenStore, { deviceIdentity.id }, json, serverDeviceId)
    }

    /** Boots Linphone, the auth session and the push token manager. */
    fun start() {
        // Linphone's native core is initialized before the auth session starts.
        linphoneManager.initialize()
        // When the container is built on the main thread, as FentatoApp does, Main.immediate has
        // already started the state collector from init. The first Authenticated state therefore
        // already invalidates the server device id.
        authSession.startup()
        pushTokenManager.start()
    }
}
