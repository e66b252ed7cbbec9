package com.fentato.phone.data.api

import com.fentato.phone.data.auth.TokenStore
import com.fentato.phone.data.models.RefreshRequest
import com.fentato.phone.data.models.TokenResponse
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit

/**
 * Hand-wired network stack for the FentaTo Retrofit API.
 *
 * Retrofit's serialization converter is not used. Instead every request body is serialized
 * with kotlinx.serialization at the call site and sent as a raw [RequestBody][okhttp3.RequestBody];
 * every response is read as a raw [ResponseBody][okhttp3.ResponseBody] and deserialized with
 * kotlinx.serialization. See `ApiService`.
 *
 * Layering:
 *  - A raw Retrofit client (logging only) used by the token refresher so it can mint a fresh
 *    access token without itself triggering an auth loop.
 *  - A main Retrofit client wired with [AuthInterceptor] (access token + 401 recovery).
 */
internal class NetworkClient(
    private val baseUrl: String,
    private val tokenStore: TokenStore,
    private val deviceIdentity: DeviceIdentityHolder,
    private val json: Json,
) {
    val api: FentatoApi
    val refresher: TokenRefresher

    /**
     * Assigned in init, so it is always set once construction completes.
     */
    lateinit var authInterceptor: AuthInterceptor
        private set
    lateinit var rawService: ApiService
        private set

    init {
        // BASIC logs only request and response lines, so header values and bodies stay out of the
        // log.
        val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }

        // Raw client for refresh — no auth interceptor to avoid recursion.
        val refreshService: ApiService = newRetrofit(
            newClient(logging),
        ).create(ApiService::class.java)

        // Throws IllegalStateException when no refresh token is stored and ApiException on a
        // non-2xx reply. A missing success body decodes "" and fails with a serialization error.
        refresher = TokenRefresher(
            refreshCall = {
                val refresh = tokenStore.refreshToken()
                    ?: error("No refresh token stored")
                val payload = json.encodeToString(
                    RefreshRequest.serializer(),
                    RefreshRequest(refreshToken = refresh, deviceIdentifier = deviceIdentity.id),
                )
                val response = refreshService.post(
                    FentatoApi.API_AUTH_REFRESH,
                    payload.toRequestBody("application/json; charset=utf-8".toMediaType()),
                )
                if (!response.isSuccessful) {
                    throw ApiException(response.code(), response.errorBody()?.string())
                }
                json.decodeFromString(TokenResponse.serializer(), response.body()?.string() ?: "")
            },
        )

        // This local shadows the lateinit property, which is only assigned at the end of init.
        val authInterceptor = AuthInterceptor(tokenStore, refresher)
        val authedService: ApiService = newRetrofit(
            newClient(logging, authInterceptor),
        ).create(ApiService::class.java)

        api = FentatoApi(authedService, json)
        rawService = authedService
        this.authInterceptor = authInterceptor
    }

    /**
     * Logging is added before the extra interceptors, so it runs first and sees each request
     * before they change it.
     */
    private fun newClient(logging: HttpLoggingInterceptor, vararg extra: Interceptor): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(logging)
            .apply { extra.forEach { addInterceptor(it) } }
            .build()

    /**
     * Retrofit requires a base URL ending in "/". Trimming first collapses duplicates, e.g.
     * "host/api//" becomes "host/api/".
     */
    private fun newRetrofit(client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(baseUrl.trimEnd('/') + "/")
            .client(client)
            .build()
}
