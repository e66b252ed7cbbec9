package com.fentato.phone.data.api

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Url

/**
 * Dynamic Retrofit 2 API service.
 *
 * All endpoint URLs are passed as @Url parameters so the service does not
 * hard-code any paths.
 *
 * Every method returns [Response]<[ResponseBody]> so the caller can inspect
 * both the HTTP status and the raw body without Retrofit throwing on 4xx.
 */
interface ApiService {

    @GET
    suspend fun get(@Url url: String): Response<ResponseBody>

    @POST
    suspend fun post(@Url url: String, @Body body: RequestBody): Response<ResponseBody>

    @PUT
    suspend fun put(@Url url: String, @Body body: RequestBody): Response<ResponseBody>

    @PATCH
    suspend fun patch(@Url url: String, @Body body: RequestBody): Response<ResponseBody>

    @DELETE
    suspend fun delete(@Url url: String): Response<ResponseBody>

    @HTTP(method = "DELETE", hasBody = true)
    suspend fun deleteWithBody(@Url url: String, @Body body: RequestBody): Response<ResponseBody>
}
