/*
 * apiService clears RetrofitClient's cached clients, points the dalrorel.api.url system property
 * at the server's root, and builds a new ApiService. ok wraps a data JSON in a status-200
 * envelope.
 */
package com.dalrorel.ty.data.api

import android.content.Context
import com.dalrorel.ty.data.local.TokenManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

/** Points RetrofitClient (its cached clients dropped) at a local server for one test. */
object ApiTestSupport {
    fun apiService(server: MockWebServer, tokens: TokenManager, context: Context): ApiService {
        reset()
        System.setProperty("dalrorel.api.url", server.url("/").toString())
        return RetrofitClient.getApiService(tokens, context)
    }

    fun reset() {
        // Reflection reaches the private static fields; a name that is not declared throws
        // NoSuchFieldException.
        listOf("retrofit", "aiRetrofit", "teslaRetrofit").forEach { name ->
            RetrofitClient::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    fun ok(data: String): MockResponse = MockResponse().setBody("""{"status":200,"message":"ok","data":$data}""")
}
