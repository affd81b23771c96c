/*
 * Watches WebView page loads and passes any forward-redirect URL containing a code parameter to a
 * callback.
 */
package com.dalrorel.ty.ui.car

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Tesla登录WebView客户端
 * 用于处理Tesla授权页面的加载和重定向拦截
 */
class TeslaLoginWebViewClient(
    private val onLoginSuccess: (String) -> Unit // 登录成功回调，传递包含code的URL
) : WebViewClient() {
    
    /**
     * 处理页面开始加载
     * 拦截转发重定向链接，把包含code参数的URL交给回调
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        
        // Matching at page start passes the URL before that page finishes loading; every matching
        // load calls back again.
        url?.let { loadUrl ->
            // 检查是否为带code的转发重定向链接
            if (loadUrl.contains("api.service.example/forward") && loadUrl.contains("code=")) {
                onLoginSuccess(loadUrl)
            }
        }
    }
}
