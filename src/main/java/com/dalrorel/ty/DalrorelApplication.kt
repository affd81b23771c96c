/*
 * Sets up process-wide services and holds the shared singletons in the companion object. onCreate
 * stores the instance, passes the saved privacy consent to the map and location SDKs, and restores
 * session, account and theme state. It continues into initAfterPrivacyConsent only if consent was
 * already saved. That method and initPushServicesIfNeeded are public and guarded by flags, so the
 * consent flow can call them again without repeating work. Push setup also needs a logged-in
 * session.
 */
package com.dalrorel.ty

import android.app.Application
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.MapsInitializer
import com.dalrorel.ty.data.AccountManager
import com.dalrorel.ty.data.DouyinLoginManager
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.WeChatLoginManager
import com.dalrorel.ty.data.api.AdminApiService
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.HomeModuleApiService
import com.dalrorel.ty.data.api.RetrofitClient
import com.dalrorel.ty.data.api.TeslaApiService
import com.dalrorel.ty.data.api.WrapApiService
import com.dalrorel.ty.data.local.TokenManager
import com.dalrorel.ty.payment.PaymentManager
import com.dalrorel.ty.push.PushTokenManager
import com.dalrorel.ty.push.VendorPushManager
import com.dalrorel.ty.share.InviteShareManager
import com.dalrorel.ty.share.PostShareManager
import com.dalrorel.ty.ui.theme.ThemeManager
import com.dalrorel.ty.utils.AppForegroundObserver
import com.dalrorel.ty.utils.AppStateManager
import com.dalrorel.ty.utils.BehaviorTracker
import com.dalrorel.ty.utils.NetworkMonitor
import com.dalrorel.ty.utils.PrivacyConsentManager
import com.dalrorel.ty.utils.UserActivityHeartbeatManager

class DalrorelApplication : Application() {

    @Volatile
    private var privacyInitialized = false
    @Volatile
    private var pushInitialized = false

    override fun onCreate() {
        super.onCreate()
        // Must come first: the companion's lazy getters read instance, and reading this lateinit
        // property before the assignment throws.
        instance = this

        // ✅ 高德地图隐私合规：按已保存的同意状态设置
        val accepted = PrivacyConsentManager.isAccepted(this)
        // Each SDK gets the privacy-notice flags before its agreement value. Agreement follows the
        // consent saved on disk, so on a first launch it is false until the user accepts.
        MapsInitializer.updatePrivacyShow(this, true, true)
        MapsInitializer.updatePrivacyAgree(this, accepted)
        AMapLocationClient.updatePrivacyShow(this, true, true)
        AMapLocationClient.updatePrivacyAgree(this, accepted)

        // ✅ 初始化登录状态
        UserSession.init(this)
        // Login state is restored before initAfterPrivacyConsent runs below, because that method
        // reads UserSession.isLoggedIn() to decide on push setup.
        AccountManager.init(this)

        // ✅ 初始化主题管理器
        ThemeManager.init(this)
        println("✅ [DalrorelApplication] 主题管理器初始化完成")

        // ✅ 同意隐私政策后再初始化其余 SDK。
        if (accepted) {
            initAfterPrivacyConsent()
        }
    }

    fun initAfterPrivacyConsent() {
        // Returns at once on a repeat call, for example when onCreate already ran it for saved
        // consent and the UI's consent effect calls it again.
        if (privacyInitialized) return
        privacyInitialized = true

        // Agreement is sent again as true because onCreate sent false when consent arrives later
        // through the UI.
        MapsInitializer.updatePrivacyAgree(this, true)
        AMapLocationClient.updatePrivacyAgree(this, true)

        // ✅ 初始化支付管理器
        PaymentManager.init(this)
        println("✅ [DalrorelApplication] 支付管理器初始化完成")

        // ✅ 初始化分享管理器
        InviteShareManager.init(this)
        PostShareManager.init(this)
        println("✅ [DalrorelApplication] 分享管理器初始化完成")

        // ✅ 初始化微信登录管理器
        WeChatLoginManager.init(this)
        println("✅ [DalrorelApplication] 微信登录管理器初始化完成")

        // ✅ 初始化抖音登录管理器
        DouyinLoginManager.init(this)
        println("✅ [DalrorelApplication] 抖音登录管理器初始化完成")

        // ✅ 设备端提示与状态感知
        NetworkMonitor.start(this)
        AppForegroundObserver.register(this)
        AppStateManager.init()

        // ✅ 端侧行为埋点（无需登录）
        BehaviorTracker.init(this)

        // ✅ 初始化用户在线状态心跳管理器
        UserActivityHeartbeatManager.init()

        // ✅ 已登录时才初始化推送相关组件
        if (UserSession.isLoggedIn()) {
            // Without a session, push setup is skipped here; initPushServicesIfNeeded is public
            // and can be called again later.
            initPushServicesIfNeeded()
        } else {
            println("ℹ️ [DalrorelApplication] 当前未登录，延迟初始化推送 SDK")
        }
    }

    fun initPushServicesIfNeeded() {
        // Re-reads consent from storage instead of relying on privacyInitialized, so a direct call
        // never starts push before consent.
        if (pushInitialized || !PrivacyConsentManager.isAccepted(this)) return

        runCatching {
            PushTokenManager.init(this)
            VendorPushManager.init(this)
        }.onSuccess {
            // The flag is set only on success, so after a failure the next call runs both inits
            // again, including PushTokenManager.init if that one had succeeded.
            pushInitialized = true
            println("✅ [DalrorelApplication] 推送管理器初始化完成")
        }.onFailure { error ->
            println("⚠️ [DalrorelApplication] 推送管理器初始化失败: ${error.message}")
        }
    }

    /**
     * Each lazy client here is built once on first read, under lazy's default synchronized mode,
     * from the same TokenManager and instance. None may be read before onCreate has assigned
     * instance.
     */
    companion object {
        lateinit var instance: DalrorelApplication
            private set

        // TokenManager 全局单例，按需创建
        val tokenManager: TokenManager by lazy {
            TokenManager(instance)
        }

        // ApiService 全局单例，所有调用方共用同一个引用
        val apiService: ApiService by lazy {
            RetrofitClient.getApiService(tokenManager, instance)
        }

        // AI 同步专用客户端
        val aiApiService: ApiService by lazy {
            RetrofitClient.getAiApiService(tokenManager, instance)
        }

        val wrapApiService: WrapApiService by lazy {
            RetrofitClient.getWrapApiService(tokenManager, instance)
        }

        // AI 同步专用 Wrap 客户端
        val aiWrapApiService: WrapApiService by lazy {
            RetrofitClient.getAiWrapApiService(tokenManager, instance)
        }

        // 首页模块专用客户端
        val homeModuleApiService: HomeModuleApiService by lazy {
            RetrofitClient.getHomeModuleApiService(tokenManager, instance)
        }

        // 管理后台专用客户端
        val adminApiService: AdminApiService by lazy {
            RetrofitClient.getAdminApiService(tokenManager, instance)
        }

        val teslaApiService: TeslaApiService by lazy {
            RetrofitClient.getTeslaApiService(tokenManager, instance)
        }

        // Getter-call forms used by callers; JVM names differ from the property getters.
        @JvmName("instanceOrThrow") fun getInstance(): DalrorelApplication = instance
        @JvmName("sharedTokenManager") fun getTokenManager(): TokenManager = tokenManager
        @JvmName("sharedApiService") fun getApiService(): ApiService = apiService
        @JvmName("sharedAiApiService") fun getAiApiService(): ApiService = aiApiService
        @JvmName("sharedWrapApiService") fun getWrapApiService(): WrapApiService = wrapApiService


    }}
