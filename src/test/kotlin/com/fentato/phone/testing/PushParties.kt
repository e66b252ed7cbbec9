package com.fentato.phone.testing

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.os.bundleOf
import androidx.room.Room
import com.fentato.phone.BuildConfig
import com.fentato.phone.data.api.ChatApi
import com.fentato.phone.data.api.DeviceIdentityHolder
import com.fentato.phone.data.api.NetworkClient
import com.fentato.phone.data.api.ServerDeviceIdResolver
import com.fentato.phone.data.auth.AuthRepository
import com.fentato.phone.data.auth.TokenStore
import com.fentato.phone.data.chat.ChatDb
import com.fentato.phone.data.chat.ChatRepository
import com.fentato.phone.data.crypto.ChatCryptoDatabase
import com.fentato.phone.data.crypto.CryptoManager
import com.fentato.phone.data.crypto.InMemoryLocalIdentityStore
import com.fentato.phone.data.crypto.RetrofitCryptoTransport
import com.fentato.phone.data.crypto.RoomChatProtocolStores
import com.fentato.phone.data.models.DeviceRegistrationRequest
import com.fentato.phone.push.FentatoFcmService
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Another user on another phone, built from the app's own classes with its own in-memory storage. */
class PushParty(context: Context, val email: String = "p${System.nanoTime()}@example.com", val password: String = "password123") {
    private val ident = UUID.randomUUID().toString()
    private val tokens = object : TokenStore {
        @Volatile private var pair: Pair<String, String>? = null
        override fun save(accessToken: String, refreshToken: String) { pair = accessToken to refreshToken }
        override fun accessToken() = pair?.first
        override fun refreshToken() = pair?.second
        override fun hasTokens() = pair != null
        override fun clear() { pair = null }
    }
    private val json = Json { ignoreUnknownKeys = true }
    private val net = NetworkClient(BuildConfig.API_BASE_URL, tokens, object : DeviceIdentityHolder { override val id = ident }, json)
    private val device = ServerDeviceIdResolver({ net.api.listDevices() }, { ident })
    lateinit var userId: String
    val chat = ChatRepository(
        ChatApi(net.rawService, json),
        CryptoManager(
            RoomChatProtocolStores(Room.inMemoryDatabaseBuilder(context, ChatCryptoDatabase::class.java).build().chatCryptoDao(), InMemoryLocalIdentityStore()),
            RetrofitCryptoTransport(net.rawService, json, device),
        ) { ident },
        Room.inMemoryDatabaseBuilder(context, ChatDb::class.java).build().chatDao(),
        { userId },
        { device.resolve() },
    )

    /** Signs up; with [keys] publishes this device's keys (direct messages go to the first device with keys). */
    fun register(keys: Boolean = true) = apply {
        runBlocking {
            AuthRepository(net.api, tokens) { ident }.register(email, password, DeviceRegistrationRequest("Party", "android", ident))
            userId = net.api.currentUser().id
            if (keys) chat.ensureInitialized()
        }
    }
}

/** Signs in on the login screen as a user would. */
fun ComposeTestRule.signIn(party: PushParty) {
    waitUntil(10_000) { onAllNodes(hasText("Create account")).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText("Email").performTextInput(party.email)
    onNodeWithText("Password").performTextInput(party.password)
    onNode(hasText("Sign in") and hasClickAction()).performClick()
    waitUntil(10_000) { onAllNodes(hasText("Sign out")).fetchSemanticsNodes().isNotEmpty() }
}

/** Waits for [condition] while the main looper runs (a condition that reads no UI does not idle it). */
fun ComposeTestRule.await(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }

/** The device's part: its active network reaches the internet. */
fun online(context: Context) {
    val cm = context.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Google's part: the app's FCM service as the library creates it, and a data push. */
fun fcm(): FentatoFcmService = Robolectric.buildService(FentatoFcmService::class.java).create().get()
fun push(vararg data: Pair<String, String>) = RemoteMessage(bundleOf(*data))

/** The app's HTTP log: OkHttp's logging interceptor writes "--> PUT url" and "<-- 204 … url" to java.util.logging. */
class HttpLog : Handler() {
    private val logger = Logger.getLogger("okhttp3.OkHttpClient").also { it.addHandler(this) }
    private val lines = CopyOnWriteArrayList<String>()
    override fun publish(record: LogRecord) { lines += record.message }
    override fun flush() {}
    override fun close() { logger.removeHandler(this) }

    /** The statuses answered to [method] requests of [path], in order. */
    fun statuses(method: String, path: String): List<Int> {
        var last: String? = null
        return lines.filter { path in it }.mapNotNull { line ->
            val (dir, word) = line.split(' ')
            if (dir == "-->") last = word
            if (dir == "<--" && last == method) word.toIntOrNull() else null
        }
    }
}
