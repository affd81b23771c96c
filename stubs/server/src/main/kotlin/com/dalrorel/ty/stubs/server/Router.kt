// Stand-in for the app's backend: the router (method + path with {param} segments), the request helpers that
// routes read a call through, and the response envelope {"status":..,"message":..,"data":..}.
package com.dalrorel.ty.stubs.server

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.net.URLDecoder

/** A refusal: answered as the envelope with this status and message. */
class ApiError(val status: Int, override val message: String) : RuntimeException(message)

typealias Handler = (Call) -> Any?

/**
 * Routes by method and path. Paths are normalised (no leading or trailing "/"), so `api/v1/x` and `/api/v1/x`
 * are one route; `{name}` matches one segment, a last `{name...}` the rest of the path. A handler returns the
 * envelope's data (a JsonElement or anything Gson can write), or a [MockResponse] that is sent as it is; it
 * refuses with [ApiError].
 */
class Router {
    private class Route(val method: String, val segments: List<String>, val handler: Handler)

    private val routes = mutableListOf<Route>()

    fun get(path: String, handler: Handler) = add("GET", path, handler)

    fun post(path: String, handler: Handler) = add("POST", path, handler)

    private fun add(method: String, path: String, handler: Handler) {
        val segments = split(path)
        require(routes.none { it.method == method && it.segments == segments }) { "route $method $path registered twice" }
        routes += Route(method, segments, handler)
    }

    fun dispatch(request: RecordedRequest, state: BackendState): MockResponse {
        val method = request.method ?: "GET"
        val path = split(request.requestUrl?.encodedPath ?: "/")
        // Where several routes match, the one with the fewest {param} segments wins.
        val (route, params) = routes.filter { it.method == method }
            .mapNotNull { route -> match(route.segments, path)?.let { route to it } }
            .minByOrNull { it.second.size }
            ?: return envelope(404, "no such endpoint: $method /${path.joinToString("/")}", JsonNull.INSTANCE).setResponseCode(404)
        return try {
            when (val result = synchronized(state) { route.handler(Call(request, state, params)) }) {
                is MockResponse -> result
                else -> envelope(200, "ok", gson.toJsonTree(result))
            }
        } catch (e: ApiError) {
            envelope(e.status, e.message, JsonNull.INSTANCE)
        } catch (e: RuntimeException) {
            e.printStackTrace()
            envelope(500, e.toString(), JsonNull.INSTANCE).setResponseCode(500)
        }
    }

    private fun match(pattern: List<String>, path: List<String>): Map<String, String>? {
        val params = mutableMapOf<String, String>()
        for ((i, segment) in pattern.withIndex()) {
            val name = segment.removeSurrounding("{", "}").takeIf { it != segment }
            if (name != null && name.endsWith("...")) {
                if (path.size <= i) return null
                params[name.removeSuffix("...")] = path.drop(i).joinToString("/") { decode(it) }
                return params
            }
            val value = path.getOrNull(i) ?: return null
            if (name != null) params[name] = decode(value) else if (segment != value) return null
        }
        return params.takeIf { pattern.size == path.size }
    }

    private fun split(path: String) = path.trim('/').split('/').filter { it.isNotEmpty() }

    companion object {
        val gson = Gson()

        fun envelope(status: Int, message: String, data: JsonElement): MockResponse {
            val body = JsonObject().apply {
                addProperty("status", status)
                addProperty("message", message)
                add("data", data)
            }
            return MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
        }

        fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
    }
}

/** One request as the routes see it: query, form fields, JSON body, path parameters and the signed-in user. */
class Call(val request: RecordedRequest, val state: BackendState, private val params: Map<String, String>) {
    val body: ByteArray by lazy { request.body.readByteArray() }

    private val forms: Map<String, String> by lazy {
        if (request.getHeader("Content-Type")?.startsWith("application/x-www-form-urlencoded") != true) emptyMap()
        else String(body).split('&').filter { it.isNotEmpty() }.associate { pair ->
            URLDecoder.decode(pair.substringBefore('='), "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }
    }

    fun param(name: String): String = params.getValue(name)

    fun query(name: String): String? = request.requestUrl?.queryParameter(name)

    fun form(name: String): String? = forms[name]

    /** All form fields, for the @FieldMap endpoints. */
    fun forms(): Map<String, String> = forms

    /** A form field or query parameter that must be present and not blank. */
    fun need(name: String): String =
        (form(name) ?: query(name))?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "缺少参数: $name")

    fun json(): JsonElement = JsonParser.parseString(String(body, Charsets.UTF_8))

    /** The user of `Authorization: Bearer <token>`, or null when there is none or the token is unknown. */
    fun uidOrNull(): Long? = bearer()?.let { state.sessions[it] }

    /** The signed-in user; without one the call is refused with status 401. */
    fun uid(): Long {
        val token = bearer() ?: throw ApiError(401, "请先登录")
        return state.sessions[token] ?: throw ApiError(401, "登录已失效，请重新登录")
    }

    private fun bearer(): String? =
        request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
}
