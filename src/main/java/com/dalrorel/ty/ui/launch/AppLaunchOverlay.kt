/*
 * Shows a full-screen launch splash that loads a launch configuration from the server, falls back
 * to a bundled local one, and shows either an image or a muted video over a centered logo. The
 * composable keeps its state in remembered flags: the active config, whether the skip button
 * shows, whether finishing waits for the video to end, and a finished latch so onFinished fires
 * once. Two effects keyed on the config handle timing: one reveals the skip button after
 * skipSeconds, the other finishes after autoEnterSeconds. A tap also finishes, after sending the
 * configured action to external-app helpers, to PushRouter, or to the caller as a LaunchAction.
 */
package com.dalrorel.ty.ui.launch

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.dalrorel.ty.R
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.LaunchConfig
import com.dalrorel.ty.push.PushRoute
import com.dalrorel.ty.push.PushRouter
import com.dalrorel.ty.ui.components.openUnifiedExternalApp
import com.dalrorel.ty.ui.components.openUnifiedExternalUrl
import kotlinx.coroutines.delay
import java.util.Locale

private const val TAG = "APP_LAUNCH"
/**
 * Shared instance, used only to map the response's data object onto LaunchConfig.
 */
private val launchConfigGson = Gson()

/**
 * Normalized form of the launch settings used for rendering; type is compared only against
 * "image", and any other value is played as video. isLocalFallback means the media comes from
 * bundled resources, and it also makes the skip button show at once.
 */
private data class LaunchRuntimeConfig(
    val type: String,
    val mediaUrl: String?,
    val isAdMode: Boolean,
    val skipSeconds: Int,
    val autoEnterSeconds: Int,
    val actionType: String,
    val actionValue: String?,
    val isLocalFallback: Boolean
)

/**
 * onFinished is called at most once, and onActionSelected receives in-app navigation actions
 * picked by a tap.
 */
@Composable
fun AppLaunchOverlay(
    onFinished: () -> Unit,
    onActionSelected: (LaunchAction) -> Unit = {}
) {
    val context = LocalContext.current
    // Null until the fetch effect resolves; while null, the root box ignores taps and only the
    // logo placeholder is visible.
    var launchConfig by remember { mutableStateOf<LaunchRuntimeConfig?>(null) }
    var showSkipButton by remember { mutableStateOf(false) }
    // Set by the auto-enter effect; only when it is true does the end of the video finish the
    // launch, so a video with a positive timer stays on its last frame until the timer fires.
    var waitingForVideoEnd by remember { mutableStateOf(false) }
    var finished by remember { mutableStateOf(false) }
    // Allows exactly one retry: the first remote video error swaps in the local config, and an
    // error after that finishes the launch instead.
    var localFallbackUsed by remember { mutableStateOf(false) }
    // Guarded by finished so that tap, skip, timer, video end and video error, which can race,
    // invoke onFinished exactly once.
    val finishLaunch = { reason: String ->
        if (!finished) {
            finished = true
            Log.d(TAG, "finish launch reason=$reason")
            onFinished()
        }
    }

    // 华为机型禁用启动视频，改走静态图兜底（即便远端配置为 video 也强制覆盖）。
    val disableVideo = remember { "OPPO".trim().uppercase() == "HUAWEI" }

    // Any exception from the fetch lands in onFailure and yields the local default, so a failed
    // request still gives the screen a config.
    LaunchedEffect(Unit) {
        runCatching { fetchRemoteLaunchRuntimeConfig() }
            .onSuccess { remoteConfig ->
                val activeConfig = when {
                    // A null result covers an unsuccessful HTTP response, a blank body, a non-200
                    // status and a missing data object. When video is disabled, a remote video
                    // keeps its timing and action but loses its URL and is marked as local
                    // fallback, which also shows the skip button.
                    remoteConfig == null -> localDefaultConfig(disableVideo)
                    disableVideo && remoteConfig.type == "video" ->
                        remoteConfig.copy(type = "image", mediaUrl = null, isLocalFallback = true)
                    else -> remoteConfig
                }
                launchConfig = activeConfig
                // True whenever the active config is not the remote one as sent, so a video error
                // on it finishes rather than retrying.
                localFallbackUsed = remoteConfig == null || activeConfig.isLocalFallback
                Log.d(
                    TAG,
                    "load config success remote=${remoteConfig != null} type=${launchConfig?.type} autoEnter=${launchConfig?.autoEnterSeconds} skip=${launchConfig?.skipSeconds}"
                )
            }
            .onFailure { error ->
                Log.w(TAG, "load launch config fallback: ${error.message}")
                launchConfig = localDefaultConfig(disableVideo)
                localFallbackUsed = true
            }
    }

    val config = launchConfig

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(enabled = config != null) {
                config?.let { handleTapAction(context, it, onActionSelected) }
                finishLaunch("tap")
            }
    ) {
        // Drawn first so the logo stays underneath while the config or the media is still loading.
        LaunchPlaceholder()

        config?.let { runtime ->
            if (runtime.type == "image") {
                AsyncImage(
                    model = runtime.mediaUrl,
                    contentDescription = "Launch Image",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                LaunchVideoSurface(
                    config = runtime,
                    onCompleted = {
                        if (waitingForVideoEnd) {
                            finishLaunch("video_end")
                        }
                    },
                    onError = {
                        if (!localFallbackUsed) {
                            Log.w(TAG, "remote video failed, fallback to local video")
                            launchConfig = localDefaultConfig(disableVideo)
                            localFallbackUsed = true
                        } else {
                            finishLaunch("video_error")
                        }
                    }
                )
            }
        }

        if (showSkipButton) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 22.dp, bottom = 30.dp)
                    .background(Color.Black.copy(alpha = 0.35f), RoundedCornerShape(18.dp))
                    .clickable { finishLaunch("skip_button") }
                    .padding(horizontal = 16.dp, vertical = 10.dp)
            ) {
                Text("跳过", color = Color.White)
            }
        }
    }

    // Example: with ad mode on and skipSeconds 5, the button appears after 5000 ms unless the
    // launch has already finished. Local fallback, or ad mode with skipSeconds 0, shows it at
    // once. A remote config outside ad mode never shows it. A config change cancels a pending
    // delay.
    LaunchedEffect(config) {
        val runtime = config ?: return@LaunchedEffect
        showSkipButton = runtime.isLocalFallback || (runtime.isAdMode && runtime.skipSeconds <= 0)
        if (showSkipButton) {
            return@LaunchedEffect
        }
        if (runtime.isAdMode && runtime.skipSeconds > 0) {
            delay(runtime.skipSeconds * 1000L)
            if (!finished) {
                showSkipButton = true
            }
        }
    }

    // Keyed on finished as well, so finishing restarts the effect and cancels any pending delay.
    // Example: autoEnterSeconds 3 finishes after 3000 ms with reason timer_3s. A video with 0
    // waits for playback to end, and an image with 0 has no timer, leaving only a tap or the skip
    // button.
    LaunchedEffect(config, finished) {
        if (finished) return@LaunchedEffect
        val runtime = config ?: return@LaunchedEffect
        val autoEnter = runtime.autoEnterSeconds.coerceAtLeast(0)
        waitingForVideoEnd = runtime.type == "video" && autoEnter == 0
        if (autoEnter <= 0) return@LaunchedEffect
        delay(autoEnter * 1000L)
        finishLaunch("timer_${autoEnter}s")
    }
}

/**
 * Black full-screen box with the app logo at 60 dp in the center, shown under the launch media.
 */
@Composable
private fun LaunchPlaceholder() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_tylogo),
            contentDescription = "TY Logo",
            modifier = Modifier
                .align(Alignment.Center)
                .size(60.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Plays the launch video muted, once, starting as soon as it is ready, and reports the end of
 * playback or an error to the caller.
 */
@Composable
private fun LaunchVideoSurface(
    config: LaunchRuntimeConfig,
    onCompleted: () -> Unit,
    onError: () -> Unit
) {
    val context = LocalContext.current
    // A local fallback config, or a missing or blank URL, plays the bundled raw video through an
    // android.resource URI.
    val videoUri = remember(config) {
        if (config.isLocalFallback || config.mediaUrl.isNullOrBlank()) {
            Uri.parse("android.resource://${context.packageName}/${R.raw.launch_video_01}")
        } else {
            Uri.parse(config.mediaUrl)
        }
    }
    // A new URI builds a new player. The DisposableEffect keyed on the old player then removes its
    // listener, stops it and releases it.
    val player = remember(videoUri) {
        ExoPlayer.Builder(context).build().apply {
            repeatMode = Player.REPEAT_MODE_OFF
            volume = 0f
            playWhenReady = true
            setMediaItem(MediaItem.fromUri(videoUri))
            prepare()
        }
    }
    DisposableEffect(player) {
        // The callbacks are captured when the listener is attached, and they stay valid because
        // the caller's lambdas read state through delegates when they run.
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) {
                    onCompleted()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "launch video playback error: ${error.message}", error)
                onError()
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.stop()
            player.release()
        }
    }

    // The update block assigns the current player again, so a PlayerView kept across a URI change
    // switches to the new player. Zoom mode crops the video to fill the screen.
    AndroidView(
        factory = { viewContext ->
            PlayerView(viewContext).apply {
                this.player = player
                useController = false
                setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                setBackgroundColor(android.graphics.Color.BLACK)
            }
        },
        update = { view -> view.player = player },
        modifier = Modifier.fillMaxSize()
    )
}

/**
 * If the body has no data key, the root object itself is parsed as the config. Example:
 * {"code":200,"data":{...}} parses data, {"status":"500"} returns null, and an explicit
 * "data":null returns null. A missing status or code is accepted.
 */
private suspend fun fetchRemoteLaunchRuntimeConfig(): LaunchRuntimeConfig? {
    val response = DalrorelApplication.apiService.getLaunchActivePublicRaw("priority")
    if (!response.isSuccessful) return null
    val rawBody = response.body()?.string()?.trim().orEmpty()
    if (rawBody.isBlank()) return null

    val root = JsonParser.parseString(rawBody)
    if (!root.isJsonObject) return null
    val rootObj = root.asJsonObject
    val code = rootObj.firstInt("status", "code")
    if (code != null && code != 200) return null
    val dataElement = rootObj.get("data") ?: rootObj
    if (dataElement.isJsonNull || !dataElement.isJsonObject) return null

    val parsed = launchConfigGson.fromJson(dataElement, LaunchConfig::class.java) ?: return null
    return parsed.toRuntimeConfig()
}


/**
 * Returns the first key whose value is a number or a numeric string; a non-numeric string moves on
 * to the next key. Example: status "ok" with code 200 gives 200.
 */
private fun JsonObject.firstInt(vararg keys: String): Int? {
    for (key in keys) {
        val value = get(key) ?: continue
        if (!value.isJsonPrimitive) continue
        val p = value.asJsonPrimitive
        when {
            p.isNumber -> return p.asInt
            p.isString -> p.asString.toIntOrNull()?.let { return it }
        }
    }
    return null
}
/**
 * A null or unknown type becomes video, and only isAd equal to 1 enables ad mode. A missing
 * autoEnterSeconds defaults to 3, and negative values clamp to 0; for example, skipSeconds -2
 * becomes 0.
 */
private fun LaunchConfig.toRuntimeConfig(): LaunchRuntimeConfig {
    return LaunchRuntimeConfig(
        type = if (this.type == "image") "image" else "video",
        mediaUrl = this.mediaUrl,
        isAdMode = (this.isAd ?: 0) == 1,
        skipSeconds = this.skipSeconds?.coerceAtLeast(0) ?: 0,
        autoEnterSeconds = (this.autoEnterSeconds ?: 3).coerceAtLeast(0),
        actionType = this.actionType ?: "none",
        actionValue = this.actionValue,
        isLocalFallback = false
    )
}

/**
 * The video variant uses autoEnterSeconds 0, so it ends with the video. The image variant uses a 1
 * s timer, because an image has no end event. Both variants show the skip button at once through
 * isLocalFallback.
 */
private fun localDefaultConfig(disableVideo: Boolean): LaunchRuntimeConfig {
    return LaunchRuntimeConfig(
        type = if (disableVideo) "image" else "video",
        mediaUrl = null,
        isAdMode = false,
        skipSeconds = 0,
        autoEnterSeconds = if (disableVideo) 1 else 0,
        actionType = "none",
        actionValue = null,
        isLocalFallback = true
    )
}

/**
 * Each dedicated helper returns true when it handled the tap, which stops here. If a helper fails
 * or the type is not listed, the code falls through to toLaunchAction. Example: for url, when
 * openUnifiedExternalUrl returns false, OpenUrl is tried with an ACTION_VIEW intent.
 */
private fun handleTapAction(context: Context, config: LaunchRuntimeConfig, onAction: (LaunchAction) -> Unit) {
    val actionType = config.actionType.trim().lowercase()
    val actionValue = config.actionValue?.trim().orEmpty()

    when (actionType) {
        "douyin", "taobao", "jd", "xiaohongshu" -> {
            if (openUnifiedExternalApp(context, actionType, actionValue)) return
        }

        "router" -> {
            if (openUnifiedRouterLaunchAction(actionValue, onAction)) return
        }

        "url", "browser" -> {
            if (openUnifiedExternalUrl(context, actionValue, inApp = false)) return
        }

        "webview" -> {
            if (openUnifiedExternalUrl(context, actionValue, inApp = true, title = "启动页")) return
        }
    }

    when (val action = config.toLaunchAction()) {
        is LaunchAction.OpenUrl -> {
            runCatching {
                // The new-task flag allows starting from a non-Activity context, and runCatching
                // keeps a missing handler from crashing the splash.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(action.url)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                )
            }.onFailure { error ->
                Log.e(TAG, "open launch url failed: ${error.message}", error)
            }
        }

        // Unknown types, and values that don't parse, do nothing beyond the finish that follows
        // the tap.
        null -> Unit
        else -> onAction(action)
    }
}

/**
 * Id-based types need the trimmed value to parse in full: "12a" gives null. Group buy uses an Int
 * id, and the other ids are Long.
 */
private fun LaunchRuntimeConfig.toLaunchAction(): LaunchAction? {
    val value = actionValue?.trim().orEmpty()
    return when (actionType.lowercase()) {
        "active" -> value.toLongOrNull()?.let { LaunchAction.OpenActive(it) }
        "journey" -> value.toLongOrNull()?.let { LaunchAction.OpenJourney(it) }
        "url" -> value.takeIf { it.isNotBlank() }?.let { LaunchAction.OpenUrl(it) }
        "page" -> value.takeIf { it.isNotBlank() }?.let { LaunchAction.OpenPage(it) }
        "post" -> value.toLongOrNull()?.let { LaunchAction.OpenPost(it) }
        "product" -> value.toLongOrNull()?.let { LaunchAction.OpenProduct(it) }
        "groupbuy" -> value.toIntOrNull()?.let { LaunchAction.OpenGroupBuy(it) }
        else -> null
    }
}

/**
 * Values take the form name:arg. Without a colon, arg is empty, so detail routes return false.
 * Example: productDetail:42 gives OpenProduct(42), while settings has no argument and goes to the
 * name table. A detail route with a bad id returns false without checking the table. userDetail
 * goes straight to PushRouter instead of onAction.
 */
private fun openUnifiedRouterLaunchAction(actionValue: String, onAction: (LaunchAction) -> Unit): Boolean {
    val normalized = actionValue.trim()
    if (normalized.isBlank()) return false

    val routeName = normalized.substringBefore(":")
    val routeArg = normalized.substringAfter(":", "")

    when (routeName) {
        "groupBuyProductDetail" -> {
            val groupBuyId = routeArg.toIntOrNull() ?: return false
            onAction(LaunchAction.OpenGroupBuy(groupBuyId))
            return true
        }

        "productDetail" -> {
            val productId = routeArg.toLongOrNull() ?: return false
            onAction(LaunchAction.OpenProduct(productId))
            return true
        }

        "activeDetail" -> {
            val activeId = routeArg.toLongOrNull() ?: return false
            onAction(LaunchAction.OpenActive(activeId))
            return true
        }

        "userDetail" -> {
            val userId = routeArg.toLongOrNull() ?: return false
            PushRouter.openRoute(PushRoute.OpenHomePage("user:$userId"))
            return true
        }

        "postDetail" -> {
            val postId = routeArg.toLongOrNull() ?: return false
            onAction(LaunchAction.OpenPost(postId))
            return true
        }
    }

    val route = routeNameToPushRoute(routeName) ?: return false
    PushRouter.openRoute(route)
    return true
}

/**
 * Matching is case-sensitive. An unknown name gives null, so the caller returns false and the tap
 * falls through to toLaunchAction.
 */
private fun routeNameToPushRoute(routeName: String): PushRoute? {
    return when (routeName) {
        "search" -> PushRoute.OpenHomePage("global_search")
        "radar" -> PushRoute.OpenHomePage("radar")
        "myVisitors" -> PushRoute.OpenProfilePage("my_visitors")
        "accessories" -> PushRoute.OpenHomePage("accessories")
        "lockChime" -> PushRoute.OpenHomePage("lock_chime")
        "vehicleMap" -> PushRoute.OpenHomePage("vehicle_map")
        "vehicleChargeDashboard" -> PushRoute.OpenCarPage("vehicle_charge_dashboard")
        "vehicleTripDashboard" -> PushRoute.OpenCarPage("vehicle_trip_dashboard")
        "vehicleTripHistory" -> PushRoute.OpenCarPage("vehicle_trip_history")
        "scanQR" -> PushRoute.OpenProfilePage("scan_qr")
        "inviteRanking" -> PushRoute.OpenCarPage("invite_ranking")
        "settings" -> PushRoute.OpenProfilePage("settings")
        "wheelCustomization" -> PushRoute.OpenHomePage("wheel_customization")
        "activeFeedList" -> PushRoute.OpenHomePage("active_list")
        "myActiveJoinList" -> PushRoute.OpenHomePage("my_active_join_list")
        "teamList" -> PushRoute.OpenHomePage("team_list")
        "orderList" -> PushRoute.OpenHomePage("order_list")
        "draftList" -> PushRoute.OpenProfilePage("draft_list")
        "groupBuyOrders" -> PushRoute.OpenHomePage("group_buy_orders")
        "groupBuy" -> PushRoute.OpenHomePage("groupbuy_home")
        "systemNotifications" -> PushRoute.OpenSystemMessages()
        "messageSearch" -> PushRoute.OpenMessageSearch
        "publicTripPlans" -> PushRoute.OpenHomePage("journey_list")
        "myTripPlans" -> PushRoute.OpenProfilePage("my_trip_plans")
        "tripPlanNotifications" -> PushRoute.OpenProfilePage("trip_plan_notifications")
        "followList" -> PushRoute.OpenProfilePage("follow_list")
        "fansList" -> PushRoute.OpenProfilePage("fans_list")
        "myWallet" -> PushRoute.OpenHomePage("my_wallet")
        "invitePage" -> PushRoute.OpenHomePage("invite_page")
        "wrapGallery" -> PushRoute.OpenHomePage("wrap_gallery")
        "myPublishedActivities" -> PushRoute.OpenProfilePage("my_published_activities")
        else -> null
    }
}
