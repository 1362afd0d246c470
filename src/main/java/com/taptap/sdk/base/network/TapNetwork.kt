/*
 * Keeps one Retrofit, built by init, and one OkHttp client that its services and post share. Both
 * create and post read that Retrofit, so init must run first. Calling init again switches the base
 * URL for post and for services created afterwards, while services created before stay on the old
 * one.
 */
package com.taptap.sdk.base.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

/**
 * The SDK's one way to the server: the base URL given at start, one OkHttp client, the Retrofit
 * services built on both, and the plain JSON posts of the event sender.
 */
object TapNetwork {

    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient()
    private lateinit var retrofit: Retrofit

    /** @param baseUrl the server base URL, ending with a slash */
    fun init(baseUrl: String) {
        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun <T> create(service: Class<T>): T = retrofit.create(service)

    /** Posts [json] to [path] under the base URL, and throws on a failure or a non-2xx answer. */
    fun post(path: String, json: String) {
        val request = Request.Builder().url("${retrofit.baseUrl()}$path").post(json.toRequestBody(JSON)).build()
        client.newCall(request).execute().use {
            if (!it.isSuccessful) throw IOException("HTTP ${it.code} from ${request.url}")
        }
    }
}
