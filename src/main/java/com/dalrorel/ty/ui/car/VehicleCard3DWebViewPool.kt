/*
 * Caches at most five WebViews by string key so a card can reuse its view, along with per-key
 * flags for page load, script readiness, the last render signature and whether a frame has been
 * shown. obtain returns the cached view or builds one from the factory, then evicts the least
 * recently accessed entries past the limit and destroys each one. Because the map is
 * access-ordered, every getter, update and has call also marks that key as recently used.
 */
package com.dalrorel.ty.ui.car

import android.view.ViewGroup
import android.webkit.WebView

internal object VehicleCard3DWebViewPool {
    /**
     * Adding a sixth key evicts the entry accessed longest ago: with A to E cached and F obtained,
     * A is removed unless it was touched after B.
     */
    private const val MAX_CACHED_WEBVIEWS = 5

    /**
     * 存储单个 WebView 的内部状态
     */
    private data class Entry(
        val webView: WebView,
        var pageLoaded: Boolean = false,
        var scriptReady: Boolean = false,
        var lastRenderSignature: String = "",
        var hasPresentedFrame: Boolean = false
    )

    // 使用 Key 作为缓存的唯一标识；按访问顺序排列，最久未使用的在最前
    private val entries = LinkedHashMap<String, Entry>(8, 0.75f, true)

    fun has(key: String): Boolean = entries[key] != null
    fun pageLoaded(key: String): Boolean = entries[key]?.pageLoaded ?: false
    fun scriptReady(key: String): Boolean = entries[key]?.scriptReady ?: false
    fun lastRenderSignature(key: String): String = entries[key]?.lastRenderSignature.orEmpty()
    fun hasPresentedFrame(key: String): Boolean = entries[key]?.hasPresentedFrame ?: false

    /**
     * Each update on a key that is not cached does nothing.
     */
    fun updatePageLoaded(key: String, value: Boolean) {
        entries[key]?.pageLoaded = value
    }

    fun updateScriptReady(key: String, value: Boolean) {
        entries[key]?.scriptReady = value
    }

    fun updateLastRenderSignature(key: String, value: String) {
        entries[key]?.lastRenderSignature = value
    }

    fun updateHasPresentedFrame(key: String, value: Boolean) {
        entries[key]?.hasPresentedFrame = value
    }

    fun resetState(key: String) {
        entries[key]?.apply {
            pageLoaded = false
            scriptReady = false
            lastRenderSignature = ""
            hasPresentedFrame = false
        }
    }

    fun obtain(key: String, factory: () -> WebView): WebView {
        // 如果 Key 已存在，直接返回已缓存的 WebView 以复用
        entries[key]?.let { return it.webView }
        val created = factory()
        entries[key] = Entry(webView = created)
        evictIfNeeded(keepKey = key)
        return created
    }

    private fun evictIfNeeded(keepKey: String) {
        while (entries.size > MAX_CACHED_WEBVIEWS) {
            val iterator = entries.iterator()
            if (!iterator.hasNext()) return
            val oldest = iterator.next()
            if (oldest.key == keepKey && entries.size == 1) return
            oldest.value.webView.let { webView ->
                iterator.remove()
                releaseWebView(webView)
            }
        }
    }

    private fun releaseWebView(webView: WebView) {
        // Teardown errors are swallowed, so eviction in obtain still finishes.
        runCatching {
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.stopLoading()
            webView.loadUrl("about:blank")
            webView.removeAllViews()
            webView.destroy()
        }
    }
}
