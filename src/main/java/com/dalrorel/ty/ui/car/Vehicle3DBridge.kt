/*
 * Exposes two JavaScript-callable postMessage overloads to a WebView page. Each forwards a
 * non-blank type and its message text to one Kotlin callback.
 */
package com.dalrorel.ty.ui.car

import android.webkit.JavascriptInterface
import org.json.JSONObject

internal class Vehicle3DBridge(
    private val onMessage: (type: String, rawMessage: String) -> Unit,
) {
    @JavascriptInterface
    fun postMessage(type: String?, message: String?) {
        if (type.isNullOrBlank()) return
        // A null message is passed on as an empty string.
        onMessage(type, message ?: "")
    }

    @JavascriptInterface
    fun postMessage(payload: String?) {
        if (payload.isNullOrBlank()) return
        // Malformed JSON is swallowed, missing fields read as empty strings, and a blank type
        // drops the message.
        runCatching {
            val json = JSONObject(payload)
            val type = json.optString("type")
            val msg = json.optString("message")
            if (type.isBlank()) return
            onMessage(type, msg)
        }.getOrNull()
    }
}
