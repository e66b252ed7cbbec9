/*
 * Checks the rules behind the account tasks on the app's own classes, using fakes for storage and
 * HTTP. Tokens is an in-memory TokenStore. Service is an ApiService that answers every call
 * through one function and records POST bodies. Some tests instead build a real NetworkClient
 * against the running backend through client(), to exercise the interceptor's refresh path end to
 * end. Each test builds its own objects, so tests share no app state.
 */
package com.fentato.phone

import com.fentato.phone.data.api.ApiException
import com.fentato.phone.data.api.ApiService
import com.fentato.phone.data.api.AuthInterceptor
import com.fentato.phone.data.api.DeviceIdentityHolder
import com.fentato.phone.data.api.FentatoApi
import com.fentato.phone.data.api.NetworkClient
import com.fentato.phone.data.api.ServerDeviceIdResolver
import com.fentato.phone.data.api.TokenRefresher
import com.fentato.phone.data.auth.AuthRepository
import com.fentato.phone.data.auth.AuthSession
import com.fentato.phone.data.auth.AuthState
import com.fentato.phone.data.auth.TokenStore
import com.fentato.phone.data.models.Device
import com.fentato.phone.data.models.LoginRequest
import com.fentato.phone.data.models.TokenResponse
import com.fentato.phone.data.repository.DeviceRepository
import com.fentato.phone.domain.usecase.LoginUseCase
import com.fentato.phone.domain.usecase.RefreshTokenUseCase
import kotlinx.coroutines.CancellationException
import com.fentato.phone.domain.usecase.RegisterUserUseCase
import com.fentato.phone.testing.Backend
import com.fentato.phone.testing.Rest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response
import java.io.IOException

/** The rules the account jobs rest on, on the app's own classes (plain JUnit). */
class AccountRulesTest {
    /**
     * ignoreUnknownKeys lets server fields that the models lack pass without a parse error. The
     * same instance is given to NetworkClient and FentatoApi.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * hasTokens is true when either token is set, so a store holding only one of them still counts
     * as signed in.
     */
    private class Tokens(var access: String? = null, var refresh: String? = null) : TokenStore {
        override fun save(accessToken: String, refreshToken: String) { access = accessToken; refresh = refreshToken }
        override fun accessToken() = access
        override fun refreshToken() = refresh
        override fun hasTokens() = access != null || refresh != null
        override fun clear() { access = null; refresh = null }
    }

    /** The app's ApiService answering every call with [reply]; keeps the bodies sent. */
    private class Service(val reply: (String) -> Response<ResponseBody>) : ApiService {
        val sent = ArrayList<String>()
        override suspend fun get(url: String) = reply(url)
        /**
         * The body is written into a Buffer and read back as UTF-8 so tests can parse the JSON
         * sent. Only POST bodies are recorded.
         */
        override suspend fun post(url: String, body: RequestBody) = reply(url).also { sent += Buffer().also(body::writeTo).readUtf8() }
        override suspend fun put(url: String, body: RequestBody) = reply(url)
        override suspend fun patch(url: String, body: RequestBody) = reply(url)
        override suspend fun delete(url: String) = reply(url)
        override suspend fun deleteWithBody(url: String, body: RequestBody) = reply(url)
    }

    private fun ok(text: String) = Response.success(text.toResponseBody())
    /**
     * Error responses carry a "{}" body, so callers see the given status code with a JSON body.
     */
    private fun status(code: Int) = Response.error<ResponseBody>(code, "{}".toResponseBody())
    /**
     * This is the smallest user JSON that currentUser and startup parse into a user.
     */
    private val user = """{"id":"u","email":"a@example.com","email_verified":false,"is_active":true,"created_at":"x"}"""

    /**
     * Builds a real client on BuildConfig's base URL, with a fixed device identifier in place of
     * the phone's own.
     */
    private fun client(store: TokenStore, device: String) =
        NetworkClient(BuildConfig.API_BASE_URL, store, object : DeviceIdentityHolder { override val id = device }, json)

    @Test
    fun authSessionMapsStartupOutcomesToOfflineOrLoggedOut() {
        // Seeds the store with both tokens or none, runs startup on the runBlocking scope, and
        // waits for the first state other than Loading. It returns that state paired with whether
        // tokens remain.
        fun startup(tokens: Boolean, reply: () -> Response<ResponseBody>): Pair<AuthState, Boolean> = runBlocking {
            val store = Tokens(if (tokens) "a" else null, if (tokens) "r" else null)
            val session = AuthSession(AuthRepository(FentatoApi(Service { reply() }, json), store) { "d" }, this)
            session.startup()
            session.state.first { it != AuthState.Loading } to store.hasTokens()
        }
        // Without tokens, no request may be made; the reply throws if it is called.
        assertEquals(AuthState.LoggedOut to false, startup(false) { error("no call without tokens") })
        // A 401 or a 404 maps to LoggedOut, and the expected true means startup itself leaves the
        // store filled.
        assertEquals(AuthState.LoggedOut to true, startup(true) { status(401) })
        assertEquals(AuthState.LoggedOut to true, startup(true) { status(404) })
        // The server's failures and the network's keep the tokens for Retry.
        assertEquals(AuthState.Offline to true, startup(true) { status(503) })
        assertEquals(AuthState.Offline to true, startup(true) { status(408) })
        assertEquals(AuthState.Offline to true, startup(true) { throw IOException("down") })
        // A 200 with a parseable user gives Authenticated.
        assertTrue(startup(true) { ok(user) }.first is AuthState.Authenticated)
    }

    @Test
    fun authInterceptorRefreshesOnceAndLeavesAuthPathsAlone() {
        Backend.start()
        val email = Rest.email("rules")
        // Registers with the identifier "rules-phone" and keeps the real refresh token.
        val first = Rest.register(email, "rules-phone").refresh
        val store = Tokens("stale", first)
        var expired = 0
        // Counts every session end the interceptor reports, so the test can check it stays 0 until
        // the final case.
        val nc = client(store, "rules-phone").apply { authInterceptor.onSessionExpired = { expired++ } }
        // A stale access token: refreshed, the pair stored, the call retried.
        assertEquals(email, runBlocking { nc.api.currentUser() }.email)
        val fresh = store.refresh
        assertNotEquals(first, fresh)
        // An auth path's 401 and an already retried request reach the caller; nothing is refreshed.
        store.access = "stale"
        // A 401 from the login path comes back as an ApiException carrying the status, with no
        // refresh attempted.
        val login = assertThrows(ApiException::class.java) { runBlocking { nc.api.login(LoginRequest(email, "wrong", "rules-phone")) } }
        assertEquals(401, login.status)
        val http = OkHttpClient.Builder().addInterceptor(nc.authInterceptor).build()
        // RETRIED_HEADER marks the request as already retried, so the interceptor passes its 401
        // through.
        val retried = Request.Builder().url(BuildConfig.API_BASE_URL + "api/v1/users/me").header(AuthInterceptor.RETRIED_HEADER, "1").build()
        assertEquals(401, http.newCall(retried).execute().use { it.code })
        // The refresh token is still fresh and expired is still 0, so neither case refreshed or
        // ended the session.
        assertEquals(fresh to 0, store.refresh to expired)
        // A refresh whose new token is refused too: one retry only, no sign-out.
        var refreshes = 0
        // The refresher counts its calls and returns an access token the server also refuses.
        val once = AuthInterceptor(store, TokenRefresher { refreshes++; TokenResponse("still-stale", "r") })
        val plain = Request.Builder().url(BuildConfig.API_BASE_URL + "api/v1/users/me").build()
        assertEquals(401, OkHttpClient.Builder().addInterceptor(once).build().newCall(plain).execute().use { it.code })
        // There is exactly one refresh, and its returned pair was saved: refresh is now "r".
        assertEquals(1 to "r", refreshes to store.refresh)
        // A refresh the server refuses (a used-up token): the store is wiped and the session ends.
        store.save("stale", first)
        assertEquals(401, assertThrows(ApiException::class.java) { runBlocking { nc.api.currentUser() } }.status)
        // The refused refresh ends the session exactly once and wipes both tokens.
        assertEquals(1, expired)
        assertFalse(store.hasTokens())
    }

    @Test
    fun refreshCancelledByItsCallerKeepsTheSession() {
        val store = Tokens("a", "r")
        // Every request throws CancellationException, as a caller's cancellation would.
        val repo = AuthRepository(FentatoApi(Service { throw CancellationException("caller gone") }, json), store) { "d" }
        val refresh = RefreshTokenUseCase(repo, AuthSession(repo, CoroutineScope(Dispatchers.Unconfined)))
        assertThrows(CancellationException::class.java) { runBlocking { refresh() } }
        // The cancellation is rethrown rather than treated as a refused refresh, so the tokens
        // stay.
        assertTrue(store.hasTokens())
    }

    @Test
    fun serverDeviceIdResolverFindsTheRowBehindA409() {
        Backend.start()
        val store = Rest.register(Rest.email("rules"), "phone-a").let { Tokens(it.access, it.refresh) }
        val api = client(store, "phone-a").api
        // Creates a row for the current identity. Registration already made one for "phone-a", so
        // the server answers 409.
        val create: suspend () -> Device = { DeviceRepository(api).createForCurrentIdentity("Pixel", "android", "phone-a") }
        val row = runBlocking { api.listDevices() }.single().id
        // The first listing misses the row another call made meanwhile, so creating it answers 409.
        var lists = 0
        // The first listing returns nothing, so resolve calls create and gets the 409. The second
        // listing then finds the row.
        val late = ServerDeviceIdResolver({ if (lists++ == 0) emptyList() else api.listDevices() }, { "phone-a" }, create)
        assertEquals(row, runBlocking { late.resolve() })
        // No matching active row even after the 409: the 409 reaches the caller.
        val never = ServerDeviceIdResolver({ emptyList() }, { "phone-a" }, create)
        val conflict = assertThrows(ApiException::class.java) { runBlocking { never.resolve() } }
        assertEquals(409, conflict.status)
        assertTrue(conflict.body!!.contains("device already registered")) // the server's own words
        // A failed resolve leaves serverId unset.
        assertNull(never.serverId)
    }

    @Test
    fun toUiModelsMarksThisDeviceByIdentifierElseByNameAndPlatform() {
        fun dev(ident: String?, name: String = "Pixel 9", platform: String = "android") =
            Device("id", name, platform, ident, true, "2026-01-01T00:00:00Z", null)
        // Row 1 matches by identifier "me" despite a different name and platform. Row 2 has the
        // name and platform but the identifier "other", so it does not match. Row 3 has no
        // identifier and matches name and platform ignoring case. Row 4 has no identifier and a
        // different name.
        val rows = listOf(dev("me", "Other", "ios"), dev("other"), dev(null, "PIXEL 9", "Android"), dev(null, "Pixel 8"))
        val marks = DeviceRepository(FentatoApi(Service { error("no call") }, json))
            .toUiModels(rows, "me", "Pixel 9", "android").map { it.isThisDevice }
        assertEquals(listOf(true, false, true, false), marks)
    }

    @Test
    fun validationRulesAndTheEmailSent() {
        // users/me gets the user JSON; every other URL gets a token pair.
        val service = Service { url -> if (url.endsWith("users/me")) ok(user) else ok("""{"access_token":"a","refresh_token":"r"}""") }
        val repo = AuthRepository(FentatoApi(service, json), Tokens()) { "d" }
        val session = AuthSession(repo, CoroutineScope(Dispatchers.Unconfined))
        // The device name, platform and identifier are supplied as lambdas.
        val register = RegisterUserUseCase(repo, session, { "Pixel" }, { "android" }, { "d" })
        val login = LoginUseCase(repo, session)
        assertEquals("Enter a valid email address.", register.validate("   ", "password1", "password1"))
        // A single-letter ending after the last dot is rejected.
        assertEquals("Enter a valid email address.", register.validate("a@example.c", "password1", "password1"))
        // Seven characters fail; the eight in the next line pass.
        assertEquals("Password must be at least 8 characters.", register.validate("a@example.com", "1234567", "1234567"))
        // The confirmation is compared untrimmed, so a trailing space makes it differ.
        assertEquals("Passwords do not match.", register.validate("a@example.com", "12345678", "12345678 "))
        // Spaces around the email are allowed, since they are trimmed before checking.
        assertNull(register.validate("  a@example.com ", "12345678", "12345678"))
        assertEquals("Enter your email.", login.validate("  ", "x"))
        assertEquals("Enter your password.", login.validate("a", ""))
        // Login only checks for empty strings: "a" passes as an email and a single space passes as
        // a password.
        assertNull(login.validate("a", " "))
        // Emails go out trimmed and lower-cased; passwords as typed.
        runBlocking { login("  Mixed@Example.COM ", " Pw "); register(" New@Example.COM", "password1") }
        val sent = service.sent.map { Json.parseToJsonElement(it).jsonObject }
        // Exactly two POST bodies are expected, one from login and one from register, with both
        // emails trimmed and lower-cased.
        assertEquals(listOf("mixed@example.com", "new@example.com"), sent.map { it["email"]!!.jsonPrimitive.content })
        assertEquals(" Pw ", sent[0]["password"]!!.jsonPrimitive.content)
        // The users/me reply leaves the shared session Authenticated.
        assertTrue(session.state.value is AuthState.Authenticated)
    }
}
