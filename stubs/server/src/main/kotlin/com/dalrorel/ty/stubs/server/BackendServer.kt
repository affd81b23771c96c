// Stand-in for the app's backend: one in-process HTTP server on 127.0.0.1 (okhttp's MockWebServer) that serves
// the main and the Tesla API, the upload host and the chat WebSocket from one in-memory state seeded from
// seed.json. Start it with `BackendServer().start().also { it.applyToSystemProperties() }`.
package com.dalrorel.ty.stubs.server

import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.util.logging.Level
import java.util.logging.Logger

class BackendServer(private val seedResource: String = "/seed.json") {
    private val web = MockWebServer()
    private val router = Router().apply { areaRoutes.forEach { it(this) } }

    @Volatile lateinit var state: BackendState
        private set

    /** Base of the main and the Tesla API (dalrorel.api.url, dalrorel.gapi.url). */
    val apiUrl: String get() = "http://127.0.0.1:${web.port}/"
    /** Where QiniuUploadManager posts files (dalrorel.upload.url). */
    val uploadUrl: String get() = "${apiUrl}upload"
    /** Where uploaded files are served: the CDN domain that GET /pub/qiniu hands out. */
    val fileUrl: String get() = "${apiUrl}files/"
    /** Base of the chat WebSocket (dalrorel.ws.url); whatever follows it (token ...) is accepted. */
    val wsUrl: String get() = "ws://127.0.0.1:${web.port}/ws"

    fun start(): BackendServer {
        requestLog.level = Level.WARNING
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.requestUrl?.encodedPath.let { it == "/ws" || it?.startsWith("/ws/") == true }) {
                    MockResponse().withWebSocketUpgrade(state.sockets.listener())
                } else {
                    router.dispatch(request, state)
                }
        }
        web.start(InetAddress.getByName("127.0.0.1"), 0)
        reset()
        return this
    }

    /** Forgets everything stored since: the state is loaded from the seed again (tests that share one server). */
    fun reset() {
        val seed = resource(seedResource).toString(Charsets.UTF_8).replace("{files}", fileUrl)
        state = BackendState(JsonParser.parseString(seed).asJsonObject, fileUrl) { key -> resource("/seed-files/$key") }
    }

    fun shutdown() = web.shutdown()

    /** Points the app's server settings at this server. */
    fun applyToSystemProperties() {
        System.setProperty("dalrorel.api.url", apiUrl)
        System.setProperty("dalrorel.gapi.url", apiUrl)
        System.setProperty("dalrorel.upload.url", uploadUrl)
        System.setProperty("dalrorel.ws.url", wsUrl)
    }

    /** The last SMS code sent to [mobile], like reading the phone's inbox. */
    fun lastSmsCode(mobile: String): String? = synchronized(state) { state.smsCodes[mobile]?.code }

    /**
     * What the WeChat or Douyin app hands back after the user agrees: a one-time code for [openid] on
     * [platform] ("wechat" or "douyin") that wechatLogin / douyinLogin exchange.
     */
    fun issueAuthCode(platform: String, openid: String): String = synchronized(state) {
        state.randomToken().also { state.authCodes[it] = BackendState.AuthCode(platform, openid) }
    }

    private fun resource(path: String): ByteArray =
        checkNotNull(javaClass.getResourceAsStream(path)) { "missing resource $path" }.use { it.readBytes() }

    private companion object {
        /** MockWebServer logs every request at INFO; held here so that the quieter level stays set. */
        val requestLog: Logger = Logger.getLogger(MockWebServer::class.java.name)
    }
}
