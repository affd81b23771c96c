/*
 * Shows a 3D vehicle model in a WebView inside Compose and paints it with either the given bitmap
 * or a solid color, each encoded as a PNG data URL. WebViews and their load flags are kept in
 * VehicleCard3DWebViewPool under cacheKey, so a composition with a known key can reuse a loaded
 * page instead of loading it again. Control runs from page load (onPageFinished sets pageLoaded),
 * to a "ready" bridge message (sets scriptReady), to the render effect that runs the render
 * script, to an "applied" or "error" reply. Delayed timeout checks compare a captured token with a
 * counter that later events bump, so outdated checks do nothing. A lifecycle observer pauses and
 * resumes the WebView, and on resume it either reloads or renders again.
 */
package com.dalrorel.ty.ui.car

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/**
 * Background time threshold of 60 seconds; a resume after a pause at least this long forces a full
 * page reload instead of a re-render.
 */
private const val VEHICLE_CARD_3D_STALE_RESUME_MS = 60_000L
/**
 * Viewer page address; requests to it are answered from the app's assets by the WebViewAssetLoader
 * set up in the factory, through its "/assets/" path handler.
 */
private const val VEHICLE_CARD_3D_VIEWER_URL = "https://appassets.androidplatform.net/assets/wrap3d/viewer.html"

@SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
@Composable
fun VehicleCard3DWebView(
    cacheKey: String,
    modelFile: String,
    color: Color,
    bitmap: Bitmap? = null,
    visible: Boolean,
    modifier: Modifier = Modifier,
    onLoadingChanged: (Boolean) -> Unit,
    onErrorChanged: (String?) -> Unit,
    onInteractionChanged: (Boolean) -> Unit
) {
    // Set by the AndroidView factory; the render effect and lifecycle observer read it, and the
    // keyed states below are seeded again from the pool when cacheKey changes.
    val webViewRef = remember(cacheKey) { mutableStateOf<WebView?>(null) }
    // Seeded from the pool so a reused, already loaded page does not have to pass through
    // onPageStarted and onPageFinished again before rendering.
    val pageLoaded = remember(cacheKey) { mutableStateOf(VehicleCard3DWebViewPool.pageLoaded(cacheKey)) }
    val scriptReady = remember(cacheKey) { mutableStateOf(VehicleCard3DWebViewPool.scriptReady(cacheKey)) }
    // Signature of the last script sent. Clearing it to "" forces the next render, because
    // renderSignature always contains '#' and so can never be empty.
    val lastRenderSignature = remember(cacheKey) { mutableStateOf(VehicleCard3DWebViewPool.lastRenderSignature(cacheKey)) }
    // Once true, later failures clear the error instead of showing it, and loading is no longer
    // reported, so the last good frame stays on screen.
    val hasPresentedFrame = remember(cacheKey) { mutableStateOf(VehicleCard3DWebViewPool.hasPresentedFrame(cacheKey)) }
    // Each bump makes any pending 2.5 s ready-timeout check from an earlier load do nothing.
    val reloadToken = remember { mutableStateOf(0) }
    // Same scheme for the 8 s render timeout: the render effect, every bridge reply except
    // "ready", and a resume reload all bump it.
    val renderWatchToken = remember { mutableStateOf(0) }
    // Bridge messages are posted to this main-looper handler before touching Compose state; it
    // also runs the delayed timeout checks.
    val handler = remember { Handler(Looper.getMainLooper()) }
    // The WebView clients, bridge and delayed runnables outlive recompositions, so they call the
    // latest callbacks through these holders instead of the lambdas captured at creation.
    val currentOnLoadingChanged = rememberUpdatedState(onLoadingChanged)
    val currentOnErrorChanged = rememberUpdatedState(onErrorChanged)
    val currentOnInteractionChanged = rememberUpdatedState(onInteractionChanged)
    // Mirror of visible that the touch listener and lifecycle observer read; the AndroidView
    // update block keeps it current.
    val visibleState = remember { mutableStateOf(visible) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Holds elapsedRealtime taken at ON_PAUSE; 0 means no pause has been recorded since the last
    // resume.
    val resumedAtMs = remember(cacheKey) { mutableStateOf(0L) }
    // The bitmap wins when present; the color is used only when bitmap is null.
    val wrapDataUrl = remember(bitmap, color) {
        bitmapWrapDataUrl(bitmap) ?: solidColorWrapDataUrl(color)
    }
    // Any change to the model file or to the encoded wrap gives a new signature and so a new
    // render.
    val renderSignature = remember(modelFile, wrapDataUrl) { "$modelFile#$wrapDataUrl" }
    val renderScript = remember(modelFile, wrapDataUrl) { buildRenderScript(modelFile, wrapDataUrl) }

    // The touch listener ignores events while hidden, so no UP would ever end an ongoing
    // interaction; hiding ends it here instead.
    LaunchedEffect(visible) {
        if (!visible) {
            currentOnInteractionChanged.value(false)
        }
    }

    // Reruns on every input change but sends the script only when the page is loaded, the script
    // reported ready, and the signature differs from the last one sent.
    LaunchedEffect(pageLoaded.value, scriptReady.value, renderSignature, renderScript, webViewRef.value, lastRenderSignature.value) {
        val webView = webViewRef.value ?: return@LaunchedEffect
        if (!pageLoaded.value || !scriptReady.value || renderSignature == lastRenderSignature.value) {
            return@LaunchedEffect
        }
        // Recorded before sending so a rerun of this effect with the same inputs does not send the
        // same script twice.
        lastRenderSignature.value = renderSignature
        VehicleCard3DWebViewPool.updateLastRenderSignature(cacheKey, renderSignature)
        currentOnErrorChanged.value(null)
        // Loading shows only before the first frame; after that the previous model stays visible
        // while the new one renders.
        currentOnLoadingChanged.value(!hasPresentedFrame.value)
        // Any later bridge message bumps the token and cancels this timeout.
        renderWatchToken.value += 1
        val token = renderWatchToken.value
        // Fires after 8 seconds only if no bridge message has bumped the token meanwhile; an error
        // is shown only if nothing was ever presented.
        handler.postDelayed({
            if (token == renderWatchToken.value) {
                Log.e("TY_WRAP3D", "render timeout model=$modelFile signature=$renderSignature")
                currentOnLoadingChanged.value(false)
                if (!hasPresentedFrame.value) {
                    currentOnErrorChanged.value("3D渲染超时，请稍后重试")
                }
            }
        }, 8_000)
        // The result callback is null because the outcome comes back through the bridge as
        // "applied" or "error".
        webView.evaluateJavascript(renderScript, null)
    }

    AndroidView(
        factory = { context ->
            val existed = VehicleCard3DWebViewPool.has(cacheKey)
            val assetLoader = WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
                .build()
            val reusedWebView = VehicleCard3DWebViewPool.obtain(cacheKey) { WebView(context) }
            (reusedWebView.parent as? ViewGroup)?.removeView(reusedWebView)
            webViewRef.value = reusedWebView
            reusedWebView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            reusedWebView.isVerticalScrollBarEnabled = false
            reusedWebView.isHorizontalScrollBarEnabled = false
            reusedWebView.overScrollMode = View.OVER_SCROLL_NEVER
            reusedWebView.settings.javaScriptEnabled = true
            reusedWebView.settings.domStorageEnabled = true
            reusedWebView.settings.allowFileAccess = true
            reusedWebView.settings.allowContentAccess = true
            reusedWebView.settings.mediaPlaybackRequiresUserGesture = false
            reusedWebView.settings.builtInZoomControls = false
            reusedWebView.settings.displayZoomControls = false
            // A loaded page keeps the bridge it was loaded with, so that first bridge hands each
            // message on to this composition's, kept in the WebView's tag.
            reusedWebView.tag = Vehicle3DBridge { type, message ->
                handler.post {
                    // Matched case-insensitively; unknown types are ignored. This runs on the main
                    // thread through handler.post.
                    when (type.lowercase()) {
                        "ready" -> {
                            Log.i("TY_WRAP3D", "bridge ready model=$modelFile")
                            // Setting scriptReady opens the render effect's gate, which then sends
                            // the current render script.
                            scriptReady.value = true
                            VehicleCard3DWebViewPool.updateScriptReady(cacheKey, true)
                            currentOnErrorChanged.value(null)
                            currentOnLoadingChanged.value(!hasPresentedFrame.value)
                        }
                        "applied" -> {
                            Log.i("TY_WRAP3D", "bridge applied model=$modelFile")
                            // Bumping the token cancels the pending render timeout;
                            // hasPresentedFrame turns later failures into silent ones.
                            renderWatchToken.value += 1
                            hasPresentedFrame.value = true
                            VehicleCard3DWebViewPool.updateHasPresentedFrame(cacheKey, true)
                            currentOnErrorChanged.value(null)
                            currentOnLoadingChanged.value(false)
                        }
                        "reset" -> {
                            // Cancels the render timeout and clears loading, leaving error and
                            // frame state as they were.
                            renderWatchToken.value += 1
                            currentOnLoadingChanged.value(false)
                        }
                        "error" -> {
                            Log.e("TY_WRAP3D", "bridge error model=$modelFile msg=$message")
                            // Cancels the render timeout; a blank message falls back to the
                            // built-in failure text.
                            renderWatchToken.value += 1
                            currentOnLoadingChanged.value(false)
                            if (!hasPresentedFrame.value) {
                                currentOnErrorChanged.value(message.ifBlank { "3D渲染失败" })
                            } else {
                                currentOnErrorChanged.value(null)
                            }
                        }
                    }
                }
            }
            if (!existed) reusedWebView.addJavascriptInterface(Vehicle3DBridge { type, message ->
                (reusedWebView.tag as Vehicle3DBridge).postMessage(type, message)
            }, "TYWrap3DBridge")
            reusedWebView.webChromeClient = object : WebChromeClient() {
                // Error-level messages, and any message containing "Uncaught" or "SyntaxError"
                // whatever its level, are handled as render failures.
                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    consoleMessage?.let {
                        val msg = it.message().orEmpty()
                        if (it.messageLevel() == ConsoleMessage.MessageLevel.ERROR || msg.contains("Uncaught", true) || msg.contains("SyntaxError", true)) {
                            Log.e("TY_WRAP3D", "console error line=${it.lineNumber()} source=${it.sourceId()} msg=${msg}")
                            currentOnLoadingChanged.value(false)
                            if (!hasPresentedFrame.value) {
                                currentOnErrorChanged.value(msg.ifBlank { "3D脚本错误" })
                            } else {
                                currentOnErrorChanged.value(null)
                            }
                        }
                    }
                    return super.onConsoleMessage(consoleMessage)
                }
            }
            reusedWebView.webViewClient = object : WebViewClientCompat() {
                // Every navigation, reloads included, clears all four flags locally and in the
                // pool, so rendering waits for a fresh "ready".
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    pageLoaded.value = false
                    scriptReady.value = false
                    lastRenderSignature.value = ""
                    hasPresentedFrame.value = false
                    VehicleCard3DWebViewPool.updatePageLoaded(cacheKey, false)
                    VehicleCard3DWebViewPool.updateScriptReady(cacheKey, false)
                    VehicleCard3DWebViewPool.updateLastRenderSignature(cacheKey, "")
                    VehicleCard3DWebViewPool.updateHasPresentedFrame(cacheKey, false)
                }

                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                    // The asset loader answers only URLs on its domain under /assets/; any other
                    // request falls through to default loading.
                    val response = assetLoader.shouldInterceptRequest(request.url)
                    return response ?: super.shouldInterceptRequest(view, request)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Cleared so the first render after a load is always sent, even when the model
                    // and wrap match what the page showed before.
                    lastRenderSignature.value = ""
                    VehicleCard3DWebViewPool.updateLastRenderSignature(cacheKey, "")
                    pageLoaded.value = true
                    VehicleCard3DWebViewPool.updatePageLoaded(cacheKey, true)
                    currentOnErrorChanged.value(null)
                    // onPageStarted has just cleared hasPresentedFrame, so after a fresh load this
                    // normally reports loading as true.
                    currentOnLoadingChanged.value(!hasPresentedFrame.value)
                    // The page must report "ready" through the bridge before this check fires.
                    reloadToken.value += 1
                    val token = reloadToken.value
                    // 2.5 s after the page finishes, it still counts as failed if the flags show
                    // it loaded but never reported "ready" and no later load bumped the token.
                    handler.postDelayed({
                        if (token == reloadToken.value && pageLoaded.value && !scriptReady.value) {
                            Log.e("TY_WRAP3D", "ready timeout model=$modelFile")
                            currentOnLoadingChanged.value(false)
                            currentOnErrorChanged.value("3D渲染器初始化失败")
                        }
                    }, 2_500)
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceErrorCompat) {
                    super.onReceivedError(view, request, error)
                    // Only main-frame failures reach the callbacks; subresource errors are ignored
                    // here.
                    if (request.isForMainFrame) {
                        val msg = error.description?.toString().orEmpty()
                        Log.e("TY_WRAP3D", "main frame error model=$modelFile msg=$msg")
                        currentOnLoadingChanged.value(false)
                        if (!hasPresentedFrame.value) {
                            currentOnErrorChanged.value(msg.ifBlank { "3D页面加载失败" })
                        } else {
                            currentOnErrorChanged.value(null)
                        }
                    }
                }
            }
            reusedWebView.setOnTouchListener { _, event ->
                if (!visibleState.value) {
                    // While hidden, no interaction is reported and the event is not consumed.
                    return@setOnTouchListener false
                }
                // actionMasked drops the pointer index bits, so multi-touch events match too; a
                // POINTER_UP ends the interaction even if other fingers stay down.
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN,
                    MotionEvent.ACTION_MOVE,
                    MotionEvent.ACTION_POINTER_DOWN -> currentOnInteractionChanged.value(true)
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL,
                    MotionEvent.ACTION_POINTER_UP -> currentOnInteractionChanged.value(false)
                }
                // The event is never consumed, so the WebView still handles the touch for the 3D
                // controls.
                false
            }
            if (existed && VehicleCard3DWebViewPool.pageLoaded(cacheKey)) {
                // A reused, loaded page: flags are restored from the pool and no reload happens;
                // the render effect then sends a script only if the signature differs from the one
                // the pool recorded.
                pageLoaded.value = true
                scriptReady.value = VehicleCard3DWebViewPool.scriptReady(cacheKey)
                lastRenderSignature.value = VehicleCard3DWebViewPool.lastRenderSignature(cacheKey)
                hasPresentedFrame.value = VehicleCard3DWebViewPool.hasPresentedFrame(cacheKey)
                currentOnErrorChanged.value(null)
                currentOnLoadingChanged.value(false)
                reusedWebView
            } else {
                // New or never-loaded WebView: load the viewer, and onPageStarted and
                // onPageFinished then drive the flags.
                reusedWebView.loadUrl(VEHICLE_CARD_3D_VIEWER_URL)
                reusedWebView
            }
        },
        update = { webView ->
            visibleState.value = visible
            webView.alpha = if (visible) 1f else 0f
            webView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            webView.isClickable = visible
            webView.isEnabled = visible
            webView.isFocusable = visible
        },
        modifier = modifier
    )

    // Keyed on the owner, cacheKey and WebView, so the observer is registered again whenever any
    // of them changes.
    DisposableEffect(lifecycleOwner, cacheKey, webViewRef.value) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    webViewRef.value?.let { resumedWebView ->
                        resumedWebView.onResume()
                        // Example: paused at 100_000 ms and resumed at 175_000 ms gives 75_000,
                        // which reaches the 60_000 threshold and reloads. coerceAtLeast keeps the
                        // value from going below zero.
                        val backgroundDuration = if (resumedAtMs.value > 0L) {
                            (SystemClock.elapsedRealtime() - resumedAtMs.value).coerceAtLeast(0L)
                        } else {
                            0L
                        }
                        // Reset so a resume with no recorded pause computes 0.
                        resumedAtMs.value = 0L
                        // A hidden card only resumes the WebView; it neither reloads nor renders
                        // again.
                        if (visibleState.value) {
                            // Long background stays or an unfinished page need a full reload; otherwise just render again.
                            if (backgroundDuration >= VEHICLE_CARD_3D_STALE_RESUME_MS || !pageLoaded.value || !scriptReady.value) {
                                Log.i("TY_WRAP3D", "resume reload model=$modelFile backgroundMs=$backgroundDuration pageLoaded=${pageLoaded.value} scriptReady=${scriptReady.value}")
                                // Bumping both tokens cancels ready and render timeouts still
                                // pending from the previous load.
                                reloadToken.value += 1
                                renderWatchToken.value += 1
                                pageLoaded.value = false
                                scriptReady.value = false
                                lastRenderSignature.value = ""
                                hasPresentedFrame.value = false
                                // The pool entry is reset together with the local flags, so a
                                // later reuse does not see the old page's state.
                                VehicleCard3DWebViewPool.resetState(cacheKey)
                                currentOnErrorChanged.value(null)
                                currentOnLoadingChanged.value(true)
                                // Stops any load in progress before requesting the viewer page
                                // again.
                                resumedWebView.stopLoading()
                                resumedWebView.loadUrl(VEHICLE_CARD_3D_VIEWER_URL)
                            } else {
                                Log.i("TY_WRAP3D", "resume rerender model=$modelFile")
                                // A short pause with a ready page needs no reload; clearing the
                                // signature makes the render effect send the script again.
                                lastRenderSignature.value = ""
                                VehicleCard3DWebViewPool.updateLastRenderSignature(cacheKey, "")
                            }
                        }
                    }
                }
                Lifecycle.Event.ON_PAUSE -> {
                    // Start time for the background duration measured on the next ON_RESUME.
                    resumedAtMs.value = SystemClock.elapsedRealtime()
                    // A pause ends any touch interaction, since its UP may never arrive.
                    currentOnInteractionChanged.value(false)
                    webViewRef.value?.onPause()
                }
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            // Removing the observer stops events from reaching a WebView this effect no longer
            // tracks.
            lifecycleOwner.lifecycle.removeObserver(observer)
            currentOnInteractionChanged.value(false)
        }
    }

    // Unkeyed, so this runs only when the composable leaves composition and clears any interaction
    // left reported.
    DisposableEffect(Unit) {
        onDispose {
            currentOnInteractionChanged.value(false)
        }
    }
}

/**
 * JSONObject.quote turns both values into quoted, escaped JS string literals. The script calls the
 * page's render function if it exists and otherwise, or on any thrown exception, reports "error"
 * through TYWrap3DBridge, the name the bridge is registered under.
 */
private fun buildRenderScript(modelFile: String, wrapDataUrl: String): String {
    return """
        (function() {
          try {
            if (window.tyWrap3DNative && typeof window.tyWrap3DNative.render === 'function') {
              window.tyWrap3DNative.render({
                modelFile: ${JSONObject.quote(modelFile)},
                wrapDataURL: ${JSONObject.quote(wrapDataUrl)},
                whiteKeyEnabled: false
              });
            } else {
              window.TYWrap3DBridge && window.TYWrap3DBridge.postMessage('error', '3D渲染器未就绪');
            }
          } catch (e) {
            var msg = (e && e.message) ? e.message : String(e);
            window.TYWrap3DBridge && window.TYWrap3DBridge.postMessage('error', msg);
          }
          return true;
        })();
    """.trimIndent()
}

/**
 * Encodes the color as a 16x16 PNG; the bitmap is recycled after compression because only the
 * bytes are needed. NO_WRAP keeps the base64 on one line inside the data URL.
 */
private fun solidColorWrapDataUrl(color: Color): String {
    val argb = color.toArgb()
    val bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).drawColor(argb)
    val output = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
    bitmap.recycle()
    return "data:image/png;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
}

/**
 * Returns null for a missing bitmap so the caller falls back to the solid color.
 */
private fun bitmapWrapDataUrl(bitmap: Bitmap?): String? {
    if (bitmap == null) {
        return null
    }
    // Limits the longest side to 1024 px before encoding; the result may be the same bitmap when
    // it already fits.
    val prepared = bitmap.scaledDownIfNeeded(maxDimension = 1024)
    val output = ByteArrayOutputStream()
    prepared.compress(Bitmap.CompressFormat.PNG, 100, output)
    return "data:image/png;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
}

/**
 * Shrinks so the longest side equals maxDimension and keeps the aspect ratio. Example: 2048x1536
 * gives scale 0.5 and 1024x768. A 4000x2 bitmap gives 1024x0.512, and the 0 is raised to 1.
 */
private fun Bitmap.scaledDownIfNeeded(maxDimension: Int): Bitmap {
    val width = this.width
    val height = this.height
    if (width <= maxDimension && height <= maxDimension) {
        return this
    }
    val scale = maxDimension.toFloat() / maxOf(width, height)
    val targetWidth = (width * scale).toInt().coerceAtLeast(1)
    val targetHeight = (height * scale).toInt().coerceAtLeast(1)
    // The last argument turns on filtering for smoother downscaling.
    return Bitmap.createScaledBitmap(this, targetWidth, targetHeight, true)
}
