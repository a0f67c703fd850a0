/*
 * Sends the bid requests and notices through one shared OkHttp client.
 */
package com.velvovik.internal.http

import com.velvovik.mediation.debug
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

internal object HttpUtils {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** Posts [body] as JSON for a standard bid, as raw text for a source adapter. */
    fun applyBody(builder: Request.Builder, body: String?, isStandard: Boolean) {
        if (body == null) return
        val type = if (isStandard) "application/json" else "text/plain"
        builder.post(RequestBody.create(MediaType.get("$type; charset=utf-8"), body))
    }

    fun execute(builder: Request.Builder, ad: Any): Response {
        val request = builder.build()
        ad.debug("Send ${request.method()} ${request.url()}", 2)
        return client.newCall(request).execute()
    }

    fun readBody(response: Response): String? = response.body()?.use { it.string() }
}
