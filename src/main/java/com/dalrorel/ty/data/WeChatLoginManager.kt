/*
 * Wraps the WeChat SDK for OAuth authorization and turns its results into a state flow. init
 * creates and registers the SDK client and subscribes a local broadcast receiver; sendAuthRequest
 * records the scene, moves the state to Authorizing and launches the request. Result broadcasts,
 * sent from elsewhere in the app, then set Success, Failed, Denied or Canceled. resetState returns
 * to Idle, and cleanup unregisters the receiver.
 */
package com.dalrorel.ty.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 微信登录管理器
 *
 * 核心功能：
 * - 微信SDK封装
 * - 安装状态检查
 * - 授权请求发送
 * - 授权码获取回调
 */
object WeChatLoginManager {
    private const val TAG = "WeChatLoginManager"

    // 微信API实例
    private var wxApi: IWXAPI? = null

    // 广播接收器
    private var authReceiver: BroadcastReceiver? = null

    // 本地广播管理器
    private var broadcastManager: LocalBroadcastManager? = null

    // 授权回调状态
    sealed class AuthState {
        object Idle : AuthState()
        data class Authorizing(val scene: AuthScene) : AuthState()
        data class Success(val code: String, val scene: AuthScene) : AuthState()
        data class Failed(val message: String) : AuthState()
        object Canceled : AuthState()
        object Denied : AuthState()
    }

    // 授权场景
    enum class AuthScene {
        LOGIN,      // 登录场景
        BIND        // 绑定场景
    }

    // 当前状态
    private val _authState = MutableStateFlow<AuthState>(AuthState.Idle)
    /**
     * A StateFlow only emits changes, so a repeat of the current state, such as a second Idle,
     * reaches no collector; callers reset to Idle after handling a result.
     */
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    // 当前授权场景
    private var currentScene: AuthScene = AuthScene.LOGIN

    /**
     * 检查微信是否安装
     */
    fun isWeChatInstalled(): Boolean {
        return wxApi?.isWXAppInstalled == true
    }

    /**
     * 初始化微信SDK
     */
    fun init(context: Context) {
        Log.d(TAG, "初始化微信SDK")

        // 创建微信API实例
        wxApi = WXAPIFactory.createWXAPI(
            context,
            "YOUR_WECHAT_APP_ID",
            true // 校验签名
        )

        // 注册到微信
        wxApi?.registerApp("YOUR_WECHAT_APP_ID")

        // 初始化本地广播管理器
        broadcastManager = LocalBroadcastManager.getInstance(context)

        // 注册广播接收器
        registerReceiver()

        Log.d(TAG, "微信安装状态: ${isWeChatInstalled()}")
    }

    /**
     * 注册广播接收器
     */
    private fun registerReceiver() {
        // Guards repeated init calls from registering a second receiver.
        if (authReceiver != null) return

        authReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.d(TAG, "收到微信授权广播: ${intent?.action}")

                // Actions outside the four filtered ones leave the state unchanged.
                when (intent?.action) {
                    "com.dalrorel.ty.WECHAT_AUTH_SUCCESS" -> {
                        val code = intent?.getStringExtra("code")
                        // A success broadcast with a missing or empty code is reported as Failed.
                        if (!code.isNullOrEmpty()) {
                            Log.i(TAG, "微信授权成功: $code, 场景: $currentScene")
                            _authState.value = AuthState.Success(code, currentScene)
                        } else {
                            _authState.value = AuthState.Failed("未获取到授权码")
                        }
                    }
                    "com.dalrorel.ty.WECHAT_AUTH_DENIED" -> {
                        Log.i(TAG, "用户拒绝微信授权")
                        _authState.value = AuthState.Denied
                    }
                    "com.dalrorel.ty.WECHAT_AUTH_FAILED" -> {
                        val error = intent?.getStringExtra("error")
                        Log.e(TAG, "微信授权失败: $error")
                        _authState.value = AuthState.Failed(error ?: "授权失败")
                    }
                    "com.dalrorel.ty.WECHAT_AUTH_CANCELED" -> {
                        Log.i(TAG, "用户取消微信授权")
                        _authState.value = AuthState.Canceled
                    }
                }
            }
        }

        val filter = IntentFilter().apply {
            addAction("com.dalrorel.ty.WECHAT_AUTH_SUCCESS")
            addAction("com.dalrorel.ty.WECHAT_AUTH_CANCELED")
            addAction("com.dalrorel.ty.WECHAT_AUTH_DENIED")
            addAction("com.dalrorel.ty.WECHAT_AUTH_FAILED")
        }

        // Registered with LocalBroadcastManager, so only broadcasts sent through it inside this
        // process arrive.
        broadcastManager?.registerReceiver(authReceiver!!, filter)
        Log.d(TAG, "已注册微信授权广播接收器")
    }

    /**
     * 发送微信授权请求
     * @param scene 授权场景
     * @return 是否成功发起授权
     */
    fun sendAuthRequest(scene: AuthScene = AuthScene.LOGIN): Boolean {
        if (!isWeChatInstalled()) {
            Log.w(TAG, "微信未安装或不支持授权API")
            _authState.value = AuthState.Failed("请先安装微信")
            return false
        }

        Log.d(TAG, "发送微信授权请求, 场景: $scene")

        // 记录当前场景
        currentScene = scene
        // Set before sending, so a collector sees Authorizing even if the send then fails and the
        // state moves on to Failed.
        _authState.value = AuthState.Authorizing(scene)

        // 构造授权请求
        val state = when (scene) {
            AuthScene.LOGIN -> "wechat_login"
            AuthScene.BIND -> "wechat_bind"
        }

        val req = SendAuth.Req().apply {
            this.scope = "snsapi_userinfo"
            // Combines the scene prefix with the current time, e.g. wechat_bind_ followed by the
            // milliseconds.
            this.state = "${state}_${System.currentTimeMillis()}"
        }

        // 发送请求
        val success = wxApi?.sendReq(req) ?: false
        Log.d(TAG, "微信授权请求发送结果: $success")

        if (!success) {
            _authState.value = AuthState.Failed("微信授权请求发送失败")
        }

        return success
    }

    /**
     * 重置授权状态
     */
    fun resetState() {
        _authState.value = AuthState.Idle
    }

    /**
     * 清理资源
     */
    fun cleanup() {
        // Clearing the field lets a later init register a fresh receiver.
        if (authReceiver != null) {
            broadcastManager?.unregisterReceiver(authReceiver!!)
            authReceiver = null
        }
    }
}
