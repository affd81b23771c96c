/*
 * Builds the WebSocket URL, adding the login token URL-encoded as a query parameter.
 */
package com.dalrorel.ty.data.api

import java.net.URLEncoder

/**
 * 私聊 WebSocket 地址；主机由系统属性 dalrorel.ws.url 给出，默认与 API 同一主机
 */
object AppConfig {
    fun wsUrl(token: String): String {
        val base = System.getProperty("dalrorel.ws.url", "wss://api.appvendor.example/ws")
        return "$base?token=${URLEncoder.encode(token, "UTF-8")}"
    }
}
