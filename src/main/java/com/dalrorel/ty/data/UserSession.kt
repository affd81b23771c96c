/*
 * Holds the login state shared across the app: the token and user id persist in private shared
 * preferences, while the user info and logged-in flag are Compose state that redraws observers.
 * init must run first, since every read and write goes through the preferences it opens. update
 * and logout change storage and state, then notify the push, chat socket, app state and heartbeat
 * managers with the previous token and user id.
 */
package com.dalrorel.ty.data

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.UserInfo
import com.dalrorel.ty.push.PushTokenManager
import com.dalrorel.ty.utils.AppStateManager
import com.dalrorel.ty.utils.UserActivityHeartbeatManager

/**
 * 全局用户登录态容器：单例对象，供业务层共享 token 与用户信息。
 * 负责持久化登录态（SharedPreferences）并向 Compose 暴露响应式数据。
 */
object UserSession {
    private const val LOG_TAG = "USER_SESSION"
    private const val PREF_NAME = "user_session"
    private const val KEY_TOKEN = "auth_token"
    private const val KEY_USER_ID = "user_id"
    private var prefs: SharedPreferences? = null // Context.getSharedPreferences() 获取的轻量存储,用于保存 token 和 userId 等登录态

    var userInfo by mutableStateOf<UserInfo?>(null) // 缓存的完整用户信息（成功登录/刷新后更新）
        private set

    var isLoggedIn by mutableStateOf(false)
        private set

    /**
     * Prefers the in-memory user's uid, then the stored id; a stored 0 (missing) or negative id
     * yields null, so after a restart with no user info loaded the stored id still answers.
     */
    val currentUserId: Long? // 供业务层直接获取当前用户 id
        get() = userInfo?.uid ?: prefs?.getLong(KEY_USER_ID, 0L)?.takeIf { it > 0 }

    // Function-call forms used by callers; JVM names differ from the property getters.
    @JvmName("isLoggedInNow") fun isLoggedIn(): Boolean = isLoggedIn
    @JvmName("currentUserIdNow") fun getCurrentUserId(): Long? = currentUserId
    @JvmName("userInfoNow") fun getUserInfo(): UserInfo? = userInfo

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE) // 初始化 SharedPreferences，供 update/restore 使用
        // Only the stored token decides the flag; user info is not restored here and stays null
        // until update or updateUserInfo.
        isLoggedIn = getToken() != null // 初始化时检查是否有 token
        println("✅ [UserSession] 初始化完成，isLoggedIn=$isLoggedIn, userId=$currentUserId")
    }

    // 使用 commit() 同步保存，确保写入完成后再返回
    @SuppressLint("UseKtx") // 手动使用 commit() 确保同步写入
    fun update(token: String, userInfo: UserInfo) { // 统一更新 token + userInfo，并立即落地 SharedPreferences
        // Captured before the new values overwrite them, so AppStateManager can compare the old
        // token and user with the new ones.
        val previousUserId = currentUserId
        val previousToken = getToken()
        this.token = token // 保存 token，供拦截器附加请求头
        this.userInfo = userInfo // 保存用户信息，供多页面共享
        prefs?.edit()?.apply { // 同步写入 token，确保 App 重启仍保持登录
            putString(KEY_TOKEN, token)
            putLong(KEY_USER_ID, userInfo.uid)
            commit() // 使用 commit() 确保同步写入完成
        }
        isLoggedIn = true // 标记已登录，App 重启后也能直接进入首页
        Log.d(
            LOG_TAG,
            "update uid=${userInfo.uid} username=${userInfo.username} currentUserId=$currentUserId isLoggedIn=$isLoggedIn"
        )
        println("✅ [UserSession] 用户信息已更新: uid=${userInfo.uid}, username=${userInfo.username}, balance=${userInfo.balance}")
        println("   - 内存: userInfo已设置")
        println("   - 持久化: SharedPreferences已同步写入")
        // Any exception from push setup is swallowed so the remaining login steps still run.
        runCatching { DalrorelApplication.instance.initPushServicesIfNeeded() }
        ChatWebSocketManager.ensureConnected()
        PushTokenManager.onLogin()
        AppStateManager.onLoginStateChanged(previousToken, previousUserId)
        UserActivityHeartbeatManager.onLoginStateChanged()
    }

    /**
     * 单独刷新 userInfo（适用于 token 已存在的情况，例如刷新余额）。
     * 同步更新内存中的 userInfo。
     * SharedPreferences 的持久化由 update() 处理；如需同步持久化，可在此处调用 prefs?.edit()...。
     */
    fun updateUserInfo(userInfo: UserInfo) {
        // Only memory changes; the stored user id stays as update wrote it, while currentUserId
        // follows this uid.
        this.userInfo = userInfo
        Log.d(
            LOG_TAG,
            "updateUserInfo uid=${userInfo.uid} username=${userInfo.username} currentUserId=$currentUserId isLoggedIn=$isLoggedIn"
        )
        println("✅ [UserSession] 用户信息已刷新: balance=${userInfo.balance}积分")
    }

    fun logout() {
        val previousUserId = currentUserId
        val previousToken = getToken()
        // Unregistering needs both the old id and a non-blank token, so it runs before either is
        // cleared.
        if (previousUserId != null && !previousToken.isNullOrBlank()) {
            PushTokenManager.unregisterAccount(previousUserId, previousToken)
        }
        token = null // 清空 token，阻止后续请求继续携带认证信息
        userInfo = null // 清空用户信息，触发 UI 恢复初始状态
        prefs?.edit()?.apply { // 移除持久化登录态
            remove(KEY_TOKEN)
            remove(KEY_USER_ID)
            // apply() updates the in-memory preferences at once and writes to disk later, so
            // getToken returns null right after this.
            apply()
        }
        isLoggedIn = false // 更新登录状态，立即生效于 Compose 界面
        Log.d(
            LOG_TAG,
            "logout previousUid=$previousUserId currentUserId=$currentUserId isLoggedIn=$isLoggedIn"
        )
        println("✅ [UserSession] 用户已登出")
        AppStateManager.onLogout(previousToken, previousUserId)
        com.dalrorel.ty.data.ChatWebSocketManager.disconnect() // 登出时断开私聊 WebSocket 连接，清理聊天会话
        UserActivityHeartbeatManager.onLoginStateChanged()
    }

    fun isMyself(userId: Long): Boolean {
        // With no user logged in, currentUserId is null and this returns false for every id.
        return userId == currentUserId
    }

    // token getter：从 SharedPreferences 获取
    fun getToken(): String? {
        return prefs?.getString(KEY_TOKEN, null)
    }

    private var token: String? = null // 内存中的 token，读取以 SharedPreferences 为准
}
