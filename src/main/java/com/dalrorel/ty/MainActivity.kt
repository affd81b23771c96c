/*
 * Hosts the app's single Compose screen and picks what it shows. Until consent is saved it shows
 * the privacy sheet. After consent it shows a loader while the simplified-mode config loads, then
 * MainScreen with its sheets and overlays. Accepting consent triggers the deferred app init, the
 * config load and a fetch of the launch-screen switch. When the launch overlay is shown, it hides
 * MainScreen at zero alpha until it finishes, and after that one automatic update check runs. A
 * pending update prompt appears as a dialog whose download runs through runUpdateDownload, and
 * push intents go to PushRouter, whose pending route is passed to MainScreen.
 */
package com.dalrorel.ty

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.dalrorel.ty.push.PushRouter
import com.dalrorel.ty.ui.theme.特友Theme
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrorel.ty.data.AIAvatarCoordinator
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.ui.MainScreen
import com.dalrorel.ty.ui.auth.LoginBottomSheet
import com.dalrorel.ty.ui.components.LoadingView
import com.dalrorel.ty.ui.components.PrivacyPolicyConsentSheet
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.launch.AppLaunchOverlay
import com.dalrorel.ty.ui.launch.LaunchAction
import com.dalrorel.ty.ui.profile.AIAvatarEntrySheet
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.ThemeManager
import com.dalrorel.ty.utils.AppUpdateCoordinator
import com.dalrorel.ty.utils.AppUpdateManager
import com.dalrorel.ty.utils.InviteDeepLinkManager
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.utils.GlobalNotificationOverlay
import com.dalrorel.ty.utils.PrivacyConsentManager
import com.dalrorel.ty.utils.GlobalPublishNotificationOverlay
import com.dalrorel.ty.utils.SimplifiedModeSettings
import com.dalrorel.ty.viewmodel.LoginViewModel
import com.dalrorel.ty.viewmodel.LoginViewModelFactory
import kotlinx.coroutines.launch

/**
 * 主入口 Activity
 */
class MainActivity : ComponentActivity() {

    /**
     * The launch intent reaches PushRouter before any content is set, so a notification tap that
     * started the app is already pending when MainScreen first reads the route. The initial dark
     * #101010 bar style is replaced by the theme effect in AppContent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ✅ 处理推送通知点击（app启动时）
        PushRouter.handleIntent(intent)
        enableEdgeToEdge(
            SystemBarStyle.dark(Color.parseColor("#101010"))
        )

        setContent {
            特友Theme {
                AppContent(activity = this)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() in step with the newest intent; the push route is then
        // handled the same way as at launch.
        setIntent(intent)

        PushRouter.handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()

    }
}


@Composable
fun AppContent(activity: androidx.activity.ComponentActivity) {
    val context = LocalContext.current

    // viewModel returns the same LoginViewModel for the current ViewModelStoreOwner across
    // recompositions; the factory is used only when the view model is first created.
    val loginViewModel = viewModel<LoginViewModel>(
        factory = LoginViewModelFactory(
            DalrorelApplication.getTokenManager(),
            DalrorelApplication.getApiService()
        )
    )

    val isLoggedIn by loginViewModel.isLoggedIn.collectAsState()
    // Starts true so MainScreen stays invisible until the launch-screen switch is known. It
    // becomes false when the switch is off or when the overlay finishes.
    var isShowingLaunchScreen by remember { mutableStateOf(true) }
    // Becomes true after the switch fetch, whether the fetch succeeded or not; it gates both the
    // overlay and the automatic update check.
    var hasCheckedLaunchScreenEnabled by remember { mutableStateOf(false) }
    var simplifiedModeBootstrapStarted by remember { mutableStateOf(false) }
    var launchAction by remember { mutableStateOf<LaunchAction?>(null) }
    // Held with remember, so the automatic check happens once per composition of AppContent, not
    // once per process.
    var hasTriggeredAutoUpdateCheck by remember { mutableStateOf(false) }
    val pendingPrompt by AppUpdateCoordinator.pendingPrompt
    val pendingPushRoute = PushRouter.pendingRoute.collectAsState()
    val coroutineScope = rememberCoroutineScope()

    // 隐私政策授权状态
    var privacyAccepted by remember { mutableStateOf(PrivacyConsentManager.isAccepted(context)) }

    // Shared with runUpdateDownload through lambdas. While it is true, both dialog buttons are
    // disabled and the dialog cannot be dismissed.
    var isDownloading by remember { mutableStateOf(false) }

    // 监听 ThemeManager 的响应式变化 - 使用 isSystemInDarkTheme() 以响应系统主题变化
    val systemInDarkTheme = isSystemInDarkTheme()
    val isDark = ThemeManager.isDarkTheme(systemInDarkTheme)

    // 调试日志：追踪 isDark 的变化
    println("========================================")
    println("🔍 [MainActivity] 当前状态诊断:")
    println("  - ThemeManager.themeMode = ${ThemeManager.themeMode}")
    println("  - systemInDarkTheme = $systemInDarkTheme")
    println("  - isDark = $isDark")
    println("========================================")

    // 动态调整状态栏字体颜色：跟随 App 主题，而非跟随系统主题
    LaunchedEffect(isDark, ThemeManager.themeMode) {
        // 状态栏底色：浅色主题 #F2F2F7，深色主题 #101010
        val lightScrim = android.graphics.Color.parseColor("#F2F2F7")
        val darkScrim  = android.graphics.Color.parseColor("#101010")

        println("========================================")
        println("🎨 [MainActivity] LaunchedEffect执行:")
        println("  - isDark = $isDark")
        println("  - ThemeManager.themeMode = ${ThemeManager.themeMode}")
        println("  - 将设置状态栏: ${if (isDark) "深色" else "浅色"}")
        println("  - lightScrim = #${Integer.toHexString(lightScrim).uppercase()}")
        println("  - darkScrim = #${Integer.toHexString(darkScrim).uppercase()}")

        // This effect re-runs, cancelling the previous run, whenever isDark or the theme mode
        // changes. The bar style is applied first and the window colour and icon appearance are
        // set after it, so these values are written last. Example: isDark false gives a light
        // style with #F2F2F7 for both scrims and dark status icons.
        val barStyle = if (isDark) {
            println("  - 使用SystemBarStyle.dark")
            SystemBarStyle.dark(darkScrim)
        } else {
            println("  - 使用SystemBarStyle.light")
            SystemBarStyle.light(lightScrim, lightScrim)
        }

        // 使用 EdgeToEdge 更新系统栏样式
        activity.enableEdgeToEdge(statusBarStyle = barStyle)

        // 同步设置 window.statusBarColor 为对应颜色
        val statusBarColor = if (isDark) darkScrim else lightScrim
        activity.window.statusBarColor = statusBarColor

        // 确保状态栏图标颜色与 App 主题一致（浅色主题=黑图标，深色主题=白图标）
        val windowInsetsController = WindowCompat.getInsetsController(
            activity.window,
            activity.window.decorView
        )
        windowInsetsController.isAppearanceLightStatusBars = !isDark

        println("  ✅ enableEdgeToEdge已调用")
        println("  ✅ window.statusBarColor已设置")
        println("  ✅ isAppearanceLightStatusBars = ${!isDark}")
        println("========================================")
    }

    // Runs on first composition when consent was already saved, and again when the user accepts;
    // before consent it does nothing. initAfterPrivacyConsent is guarded by a flag, so it returns
    // at once if onCreate already ran it.
    LaunchedEffect(privacyAccepted) {
        if (!privacyAccepted) return@LaunchedEffect

        DalrorelApplication.instance.initAfterPrivacyConsent()

        // Set before loadConfig, so the loader below shows from this point until
        // SimplifiedModeSettings stops reporting that it is loading.
        simplifiedModeBootstrapStarted = true
        SimplifiedModeSettings.loadConfig()

        // 启动动画以后台开关为准，请求失败时默认显示。
        try {
            val result = DalrorelApplication.getApiService().getLaunchScreenEnabledPublic()
            // A missing enabled value counts as 1. Examples: null data means shown, enabled 0
            // means hidden, and enabled 2 means shown. An unsuccessful result or a thrown error
            // also means shown.
            val enabled = if (result.isSuccess) {
                (result.data?.enabled ?: 1) > 0
            } else {
                true
            }
            hasCheckedLaunchScreenEnabled = true
            isShowingLaunchScreen = enabled
            println("🎬 [MainActivity] launch screen enabled=$enabled")
        } catch (e: Throwable) {
            hasCheckedLaunchScreenEnabled = true
            isShowingLaunchScreen = true
            println("⚠️ [MainActivity] launch enabled check failed: ${e.message}")
        }
    }

    // 启动页结束后自动检查更新（只触发一次）
    LaunchedEffect(hasCheckedLaunchScreenEnabled, isShowingLaunchScreen, privacyAccepted) {
        // Keyed on all three inputs, so it re-evaluates as each one changes. It acts only once the
        // switch is known, the overlay is gone and it has not fired before. With the switch off it
        // runs right after the fetch; with the switch on it runs after the overlay's onFinished.
        if (!privacyAccepted) return@LaunchedEffect
        if (!hasCheckedLaunchScreenEnabled) return@LaunchedEffect
        if (isShowingLaunchScreen || hasTriggeredAutoUpdateCheck) return@LaunchedEffect

        // Marked before the suspend call, so a later re-run of this effect returns early instead
        // of checking again.
        hasTriggeredAutoUpdateCheck = true
        // Only a silent patch gets a notice, and a failure is only logged; any other result is
        // ignored here.
        when (val updateResult = AppUpdateManager.checkAndHandle(activity, AppUpdateManager.UpdateTrigger.AUTO)) {
            is AppUpdateManager.UpdateHandleResult.SilentPatchApplied -> {
                NotificationManager.showSuccess(
                    title = "更新完成",
                    message = "已完成静默补丁更新，建议重启应用"
                )
            }
            is AppUpdateManager.UpdateHandleResult.Failed -> {
                println("⚠️ [MainActivity] auto update check failed: ${updateResult.message}")
            }
            else -> Unit
        }
    }

    // 监听登录状态：登录后提交待处理的邀请码
    LaunchedEffect(isLoggedIn) {
        // Re-runs on each change of login state and submits only when logged in, including a
        // session that is already logged in at first composition.
        if (isLoggedIn) {
            InviteDeepLinkManager.submitInviteCodeIfNeeded()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(androidx.compose.ui.graphics.Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // Before consent only the consent sheet is shown. Accepting saves consent and flips
        // privacyAccepted, which starts the consent effect above. Rejecting finishes the activity.
        if (privacyAccepted) {
            // The loader covers the time from consent until the config load finishes.
            if (!simplifiedModeBootstrapStarted || SimplifiedModeSettings.isLoading) {
                SimplifiedModeBootstrapLoading()
            } else {
                // At zero alpha, MainScreen is still composed and laid out under the launch
                // overlay but not drawn, so it is ready the moment the overlay finishes.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer(alpha = if (isShowingLaunchScreen) 0f else 1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    // launchAction and the push route are passed down and cleared through their
                    // consumed callbacks once MainScreen reports that it has handled them.
                    MainScreen(
                        onLogout = { loginViewModel.logout() },
                        isLoggedIn = isLoggedIn,
                        launchAction = launchAction,
                        onLaunchActionConsumed = { launchAction = null },
                        pendingPushRoute = pendingPushRoute.value,
                        onPushRouteConsumed = { PushRouter.consume() }
                    )

                    LoginBottomSheet(
                        onNavigateTo = { },
                        loginViewModel = loginViewModel
                    )

                    val showAvatarSheet = AIAvatarCoordinator.showSheet
                    // Re-checked whenever the login sheet opens or closes or the login state
                    // changes. The avatar sheet is offered only when the login sheet is closed and
                    // a user is logged in.
                    LaunchedEffect(LoginCoordinator.showLoginSheet, UserSession.isLoggedIn) {
                        if (!LoginCoordinator.showLoginSheet && UserSession.isLoggedIn) {
                            AIAvatarCoordinator.maybeShowAfterLogin(UserSession.userInfo)
                        }
                    }
                    if (showAvatarSheet) {
                        AIAvatarEntrySheet(
                            config = AIAvatarCoordinator.config,
                            onDismiss = { AIAvatarCoordinator.complete() }
                        )
                    }

                    // 全局通知覆盖层 - 显示成功/失败通知
                    GlobalNotificationOverlay()

                    // 全局发布通知覆盖层 - 显示发布进度通知
                    GlobalPublishNotificationOverlay()
                }
            }

            // The overlay waits for the switch fetch, so nothing appears when the switch is off.
            // onFinished clears isShowingLaunchScreen, which reveals MainScreen and unblocks the
            // update check.
            if (isShowingLaunchScreen && hasCheckedLaunchScreenEnabled) {
                AppLaunchOverlay(
                    onFinished = { isShowingLaunchScreen = false },
                    onActionSelected = {
                        launchAction = it
                        println("🎬 [MainActivity] receive launch action=$it")
                    }
                )
            }

            // Back or an outside tap clears the prompt only for a non-forced update with no
            // download running. A forced update keeps the dialog until runUpdateDownload's started
            // result clears it.
            pendingPrompt?.let { prompt ->
                AlertDialog(
                    onDismissRequest = {
                        if (!prompt.info.forceUpdate && !isDownloading) {
                            AppUpdateCoordinator.clearPrompt()
                        }
                    },
                    title = {
                        Text(text = if (prompt.info.title.isBlank()) "发现新版本" else prompt.info.title)
                    },
                    text = {
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text(text = "最新版本 ${prompt.info.version}", fontWeight = FontWeight.SemiBold)
                            // The reason and the item list take space only when present; each
                            // update item becomes its own bullet line.
                            if (!prompt.reason.isNullOrBlank()) {
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(text = prompt.reason ?: "")
                            }
                            if (prompt.info.updateItems.isNotEmpty()) {
                                Spacer(modifier = Modifier.height(10.dp))
                                Text(text = prompt.info.updateItems.joinToString("\n") { "• $it" })
                            }
                            if (isDownloading) {
                                Spacer(modifier = Modifier.height(12.dp))
                                TyLoadingIndicator()
                            }
                        }
                    },
                    confirmButton = {
                        TextButton(
                            enabled = !isDownloading,
                            onClick = {
                                coroutineScope.launch {
                                    // Launched in the composition's scope, so leaving AppContent
                                    // cancels a running download. The lambdas let
                                    // runUpdateDownload read and write isDownloading.
                                    runUpdateDownload(
                                        activity = activity,
                                        prompt = prompt,
                                        isDownloading = { isDownloading },
                                        setDownloading = { isDownloading = it }
                                    )
                                }
                            }
                        ) {
                            Text(text = if (isDownloading) "下载中..." else "立即更新")
                        }
                    },
                    dismissButton = {
                        if (!prompt.info.forceUpdate) {
                            TextButton(
                                enabled = !isDownloading,
                                onClick = { AppUpdateCoordinator.clearPrompt() }
                            ) {
                                Text("稍后")
                            }
                        }
                    }
                )
            }
        } else {
            // 显示隐私政策授权弹窗
            PrivacyPolicyConsentSheet(
                onAccept = {
                    // 用户同意：保存授权状态并继续初始化
                    PrivacyConsentManager.setAccepted(context, true)
                    privacyAccepted = true
                },
                onReject = {
                    // 用户拒绝：退出应用
                    activity.finish()
                }
            )
        }
    }
}

/**
 * Plain loader on the theme background, shown after consent while the simplified-mode config
 * loads.
 */
@Composable
private fun SimplifiedModeBootstrapLoading() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ThemeColor.getBg()),
        contentAlignment = Alignment.Center
    ) {
        LoadingView(indicatorSize = 72.dp)
    }
}
