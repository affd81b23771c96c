/*
 * Starts a Douyin authorization from an activity, passes the callback intent back through the SDK,
 * and publishes each outcome on authState. init must run first, because without a stored context
 * isDouyinInstalled answers false and sendAuthRequest fails at once. sendAuthRequest stores the
 * scene and the api instance. handleIntent later reuses that api with this object as the handler,
 * so onResp and onErrorIntent turn the reply into Success, Denied, Canceled or Failed.
 */
package com.dalrorel.ty.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 抖音授权管理
 *
 * 发起抖音授权请求，处理 SDK 回调，并通过 [authState] 发布授权结果（成功时携带授权码 code）。
 */
object DouyinLoginManager : IApiEventHandler {

    private const val TAG = "DouyinLoginManager"

    // 抖音开放平台 Client Key
    val CLIENT_KEY = "YOUR_DOUYIN_CLIENT_KEY"

    enum class AuthScene {
        LOGIN,  // 登录授权
        BIND    // 绑定账号授权
    }

    /**
     * Idle and Authorizing are set before any reply arrives. The other states come from onResp or
     * onErrorIntent, and Failed also comes from the install and send checks.
     */
    sealed class AuthState {
        object Idle : AuthState()
        data class Authorizing(val scene: AuthScene) : AuthState()
        data class Success(val code: String, val scene: AuthScene) : AuthState()
        data class Failed(val message: String) : AuthState()
        object Denied : AuthState()
        object Canceled : AuthState()
    }

    /**
     * Only this object writes the state. A new collector receives the latest value at once, so a
     * past Success stays visible until resetState.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Idle)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    /**
     * Null until the first sendAuthRequest, and handleIntent returns false while it is null.
     */
    private var douYinOpenApi: DouYinOpenApi? = null
    private var applicationContext: Context? = null
    /**
     * onResp reads this to tag Success, so it holds the scene of the most recent request only.
     */
    private var currentScene: AuthScene = AuthScene.LOGIN

    fun init(context: Context) {
        Log.d(TAG, "初始化抖音SDK")
        // Stored before the try, so the install check still works if SDK setup throws.
        applicationContext = context.applicationContext
        try {
            DouyinCardSdkManager.init(context)
            Log.d(TAG, "抖音SDK初始化成功")
            Log.d(TAG, "抖音安装状态: ${isDouyinInstalled()}")
        } catch (e: Exception) {
            Log.e(TAG, "抖音SDK初始化失败: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Created anew from the activity of each request, so a request never runs on an activity that
     * has finished; the latest one is kept for handleIntent.
     */
    private fun getOrCreateApi(activity: Activity): DouYinOpenApi? {
        douYinOpenApi = DouYinOpenApiFactory.create(activity)
        return douYinOpenApi
    }

    fun isDouyinInstalled(): Boolean {
        // Before init there is no context, so the answer is false.
        val ctx = applicationContext ?: return false
        return try {
            val pm = ctx.packageManager
            try {
                // The second package name is tried only when the first is missing. If neither is
                // found, the inner catch returns false, and any other exception also ends in false
                // through the outer catch.
                pm.getPackageInfo("com.ss.android.ugc.aweme", PackageManager.GET_ACTIVITIES)
            } catch (e: PackageManager.NameNotFoundException) {
                try {
                    pm.getPackageInfo("com.ss.android.ugc.aweme.lite", PackageManager.GET_ACTIVITIES)
                } catch (e2: PackageManager.NameNotFoundException) {
                    return false
                }
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "检查抖音安装状态失败: ${e.message}")
            false
        }
    }

    /**
     * 发送抖音授权请求
     * @param activity 启动授权的activity
     * @param scene 授权场景：登录或绑定账号
     */
    fun sendAuthRequest(activity: Activity, scene: AuthScene = AuthScene.LOGIN): Boolean {
        if (!isDouyinInstalled()) {
            Log.w(TAG, "抖音未安装")
            _authState.value = AuthState.Failed("请先安装抖音")
            return false
        }

        // When no api is returned, Failed is published and nothing is sent.
        val api = getOrCreateApi(activity) ?: run {
            Log.e(TAG, "抖音SDK创建失败")
            _authState.value = AuthState.Failed("抖音SDK创建失败")
            return false
        }

        Log.d(TAG, "发送抖音授权请求, 场景: $scene")
        // Set before authorize, because onResp reads it when the reply arrives.
        currentScene = scene
        _authState.value = AuthState.Authorizing(scene)

        try {
            // 使用不同的 state 前缀来区分登录和绑定场景
            val stateName = if (scene == AuthScene.LOGIN) "douyin_login" else "douyin_bind"

            val request = Authorization.Request().apply {
                // 请求用户信息和视频权限
                scope = "user_info,user.card.profile,user.card.video"
                // For example, the bind scene yields "douyin_bind_" plus the current epoch
                // milliseconds, so each request carries a distinct value.
                state = "${stateName}_${System.currentTimeMillis()}"
                // 指定接收回调的 Activity
                callerLocalEntry = "com.dalrorel.ty.douyinapi.DouyinEntryActivity"
            }

            // A true result only means the request was handed off, and the state stays Authorizing
            // until onResp. A false result becomes Failed.
            val result = api.authorize(request)
            Log.d(TAG, "抖音授权请求发送结果: $result")
            if (!result) {
                _authState.value = AuthState.Failed("抖音授权请求发送失败")
            }
            return result
        } catch (e: Exception) {
            Log.e(TAG, "发送抖音授权请求异常: ${e.message}")
            _authState.value = AuthState.Failed("抖音授权请求异常: ${e.message}")
            e.printStackTrace()
            return false
        }
    }

    fun handleIntent(activity: Activity): Boolean {
        // If sendAuthRequest has not run in this process there is no api, so false is returned and
        // the intent is left unhandled.
        val api = douYinOpenApi ?: return false
        return try {
            // Passing this routes the reply to onReq, onResp or onErrorIntent. The true result
            // only says that no exception occurred.
            api.handleIntent(activity.intent, this)
            true
        } catch (e: Exception) {
            Log.e(TAG, "处理抖音回调异常: ${e.message}")
            false
        }
    }

    // ---- IApiEventHandler ----

    override fun onReq(req: BaseReq?) {
        Log.d(TAG, "onReq: ${req?.type}")
    }

    override fun onResp(resp: BaseResp?) {
        val type = resp?.type
        val errorCode = resp?.errorCode
        val errorMsg = resp?.errorMsg
        Log.d(TAG, "onResp: type=$type, errorCode=$errorCode, errorMsg=$errorMsg")

        // A null reply becomes Failed. A reply whose type is not 2 leaves the state unchanged, for
        // example still Authorizing.
        if (resp == null) {
            _authState.value = AuthState.Failed("抖音授权响应为空")
            return
        }

        // 授权响应
        if (resp.type == 2) {
            // If the cast fails, authCode is null, and code 0 then publishes Failed instead of
            // Success.
            val authResp = resp as? Authorization.Response
            // Code 0 maps to Success only when a code is present, -4 maps to Denied, -2 maps to
            // Canceled, and any other code maps to Failed with errorMsg or a default text.
            when (resp.errorCode) {
                0 -> {
                    val authCode = authResp?.authCode
                    if (!authCode.isNullOrEmpty()) {
                        Log.i(TAG, "抖音授权成功, 场景: $currentScene")
                        _authState.value = AuthState.Success(authCode, currentScene)
                    } else {
                        Log.e(TAG, "抖音授权成功但没有授权码")
                        _authState.value = AuthState.Failed("未获取到授权码")
                    }
                }
                -4 -> {
                    Log.i(TAG, "用户拒绝抖音授权")
                    _authState.value = AuthState.Denied
                }
                -2 -> {
                    Log.i(TAG, "用户取消抖音授权")
                    _authState.value = AuthState.Canceled
                }
                else -> {
                    Log.e(TAG, "抖音授权失败: ${resp.errorMsg}")
                    _authState.value = AuthState.Failed(resp.errorMsg ?: "授权失败")
                }
            }
        }
    }

    /**
     * An intent the SDK cannot handle ends the flow as Failed with a fixed message.
     */
    override fun onErrorIntent(intent: Intent?) {
        Log.e(TAG, "onErrorIntent: $intent")
        _authState.value = AuthState.Failed("抖音授权异常")
    }

    /**
     * 重置授权状态为空闲
     */
    fun resetState() {
        // Call this after consuming a result so that later collectors don't see it again.
        _authState.value = AuthState.Idle
    }
}
