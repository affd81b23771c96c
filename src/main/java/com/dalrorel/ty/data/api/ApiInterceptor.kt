/*
 * Rewrites every outgoing request to carry a bearer token, taken from a per-request override
 * header or else from the stored login token.
 */
package com.dalrorel.ty.data.api

import android.content.Context
import com.dalrorel.ty.data.local.TokenManager
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 为每个请求附加登录 token（Authorization: Bearer <token>）。
 * 请求带 X-TY-Authorization-Override 头时改用该头的 token（为空表示不带 token），该头本身不发出。
 */
class ApiInterceptor(
    private val tokenManager: TokenManager,
    context: Context
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val override = request.header(OVERRIDE_HEADER)
        // Presence of the header decides, not its value: an override header with a blank value
        // sends no token even when logged in.
        val token = if (request.headers.names().contains(OVERRIDE_HEADER)) override else tokenManager.getToken()
        // The override header is removed, so it is never sent to the server.
        val builder = request.newBuilder().removeHeader(OVERRIDE_HEADER)
        if (!token.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $token")
        }
        return chain.proceed(builder.build())
    }

    private companion object {
        const val OVERRIDE_HEADER = "X-TY-Authorization-Override"
    }
}
