/*
 * Shows a web address in a full-screen WebView. [start] puts the address and title into the launch
 * intent under private keys, and onCreate reads them back to set the window title and load the
 * page.
 */
package com.dalrorel.ty.ui.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 应用内网页：打开 [start] 传入的地址，标题显示在窗口标题上。
 */
class WebViewActivity : Activity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing title extra leaves the window title null.
        title = intent.getStringExtra(EXTRA_TITLE)
        val webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Links stay inside this page instead of leaving for a browser.
            webViewClient = WebViewClient()
        }
        setContentView(webView)
        // A missing address extra is loaded as an empty string rather than failing on null.
        webView.loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"

        fun start(context: Context, url: String, title: String) {
            val intent = Intent(context, WebViewActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
            // Needed because the context may not be an Activity.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
