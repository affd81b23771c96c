package com.dalrorel.ty.ui.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

/**
 * WebView客户端
 */
class SettingsPagesWebViewClient(
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val context: Context,
) : WebViewClient() {
    override fun onPageFinished(
        view: WebView?,
        url: String?,
    ) {
        isLoading.value = false
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        // 只处理主框架的错误
        if (request?.isForMainFrame == true) {
            // Falls back to a fixed message when the error or its description is null. Errors from
            // subframes never reach this line.
            errorMessage.value = error?.description?.toString() ?: "加载失败"
            isLoading.value = false
        }
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?,
    ) {
        // 证书校验失败时取消加载
        handler?.cancel()
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        // A null request or URL leaves loading to the WebView.
        val url = request?.url?.toString() ?: return false

        // 拦截 intent://、weixin:// 等协议，处理外部应用跳转
        if (url.startsWith("intent://") || url.startsWith("weixin://") || url.startsWith("snssdk")) {
            // startActivity throws when no activity resolves the intent. The URL then goes back to
            // the WebView. An intent:// link carries its own intent, which is opened as a browser
            // link may open one: browsable, with no explicit component or selector.
            return try {
                val intent = if (url.startsWith("intent://")) {
                    Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        component = null
                        selector = null
                    }
                } else {
                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                }
                context.startActivity(intent)
                true // 已处理，不再加载此 URL
            } catch (e: Exception) {
                false // 无法处理，让 WebView 尝试加载（可能失败）
            }
        }
        return false // 其他 URL 继续在 WebView 中加载
    }
}
