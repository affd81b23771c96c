/*
 * Registers this device's push token with the server for every signed-in account, once the user
 * has accepted the privacy policy. init must run first: until then appContext and prefs are null,
 * so registration and unregistration return early and token writes are dropped. A token flows from
 * refreshFcmToken or a vendor callback into onNewToken. It is saved only if its channel matches
 * VendorPushManager.preferredChannel(), and then passed to registerIfPossible. That method calls
 * saveDevice once per account on the IO scope and records a signature only when every call
 * succeeds, so an unchanged token_refresh can be skipped later.
 */
package com.dalrorel.ty.push

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.AccountManager
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.utils.PrivacyConsentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 厂商推送 Token 管理器
 *
 * - 负责初始化 Firebase、获取 token、上报服务器。
 * - token 与已注册状态持久化在 SharedPreferences 中，仅处理与首选通道一致的 token。
 */
object PushTokenManager {

    private const val TAG = "PushTokenManager"
    private const val PREF_NAME = "push_token_state"
    private const val KEY_FCM_TOKEN = "fcm_token"
    /**
     * Written only after every account's saveDevice succeeds; removing it makes the next
     * token_refresh register again.
     */
    private const val KEY_REGISTERED_ACCOUNT_SIGNATURE = "registered_account_signature"
    private const val KEY_REGISTERED_TOKEN = "registered_token"

    private const val KEY_TOKEN_CHANNEL = "token_channel"
    private const val KEY_REGISTERED_CHANNEL = "registered_channel"

    /**
     * Stays null until init passes the consent check; registerIfPossible and unregisterAccount
     * return immediately while it is null.
     */
    private var appContext: Context? = null

    /**
     * SupervisorJob keeps the scope usable after one launched registration or removal fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Null before init, so every edit through ?. is silently skipped until then.
     */
    private var prefs: SharedPreferences? = null

    /**
     * 需在用户同意隐私政策后调用，初始化 Firebase 并主动拉取 token。
     */
    fun init(context: Context) {
        // Checked before anything is stored, so without consent appContext and prefs stay null and
        // later calls do nothing.
        if (!PrivacyConsentManager.isAccepted(context)) {
            Log.d(TAG, "skip init before privacy consent")
            return
        }
        appContext = context.applicationContext
        // Set before the channel check, so tokens from non-FCM channels can still be saved through
        // onNewToken.
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

        // 首选通道不是 FCM 时，不初始化 Firebase
        val channel = com.dalrorel.ty.push.VendorPushManager.preferredChannel()
        // Returns after context and prefs are stored; only Firebase setup and the FCM fetch are
        // skipped.
        if (channel != "fcm") {
            Log.d(TAG, "skip Firebase init for channel=$channel")
            return
        }

        // 初始化 Firebase，失败只记录日志
        runCatching { FirebaseApp.initializeApp(context) }
            .onFailure { Log.e(TAG, "Firebase init failed: ${it.message}") }

        // 开启 FCM 自动初始化
        FirebaseMessaging.getInstance().isAutoInitEnabled = true

        // 主动获取一次 token，确保拿到最新
        refreshFcmToken()
    }

    /**
     * 主动获取 FCM token（也可供外部主动刷新）。
     */
    fun refreshFcmToken() {
        // Asynchronous; null or blank tokens are dropped without logging.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                if (!token.isNullOrBlank()) {
                    Log.d(TAG, "FCM token fetched: ${token.take(12)}...")
                    onNewToken(token)
                }
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "FCM token fetch failed: ${e.message}")
            }
    }

    /**
     * 收到新 token。
     * 兼容：单参调用时默认按 Firebase (FCM) 通道处理。
     */
    fun onNewToken(token: String) {
        onNewToken(token, "fcm")
    }

    /**
     * The key is named for FCM, but it holds the token of whichever channel is preferred.
     */
    fun onNewToken(token: String, channel: String) {
        // 仅把与本次运行时选中的通道一致的 token 存下；其他通道的 token 跳过（不写 prefs、不上报）
        if (channel != com.dalrorel.ty.push.VendorPushManager.preferredChannel()) {
            Log.d(TAG, "ignore token for channel=$channel (preferred=${com.dalrorel.ty.push.VendorPushManager.preferredChannel()})")
            return
        }
        // Token and channel are written together so that onLogin and registerIfPossible can read
        // the channel back.
        prefs?.edit()
            ?.putString(KEY_FCM_TOKEN, token)
            ?.putString(KEY_TOKEN_CHANNEL, channel)
            ?.apply()
        // The token_refresh reason is the only one that registerIfPossible may skip as unchanged.
        registerIfPossible("token_refresh", channel)
    }

    /**
     * 用户登录成功后调用，上报 token。
     */
    fun onLogin() {
        // Falls back to the preferred channel when none is stored; the login reason always
        // re-sends.
        val channel = prefs?.getString(KEY_TOKEN_CHANNEL, com.dalrorel.ty.push.VendorPushManager.preferredChannel())
        registerIfPossible("login", channel)
    }

    private data class PushAccountBinding(
        val uid: Long,
        val authToken: String
    )

    private fun getStoredToken(): String? = prefs?.getString(KEY_FCM_TOKEN, null)
    private fun getRegisteredToken(): String? = prefs?.getString(KEY_REGISTERED_TOKEN, null)
    private fun getRegisteredChannel(): String? = prefs?.getString(KEY_REGISTERED_CHANNEL, null)
    private fun getRegisteredAccountSignature(): String? = prefs?.getString(KEY_REGISTERED_ACCOUNT_SIGNATURE, null)

    /**
     * The first binding per uid wins, in insertion order, with the session account first. Example:
     * session (7,"a") and accounts (7,"b"), (9,"c") give [(7,"a"), (9,"c")]. A uid that is null or
     * at most 0, or a blank auth token, is skipped.
     */
    private fun buildPushAccountBindings(): List<PushAccountBinding> {
        val bindings = linkedMapOf<Long, PushAccountBinding>()

        fun appendBinding(uid: Long?, authToken: String?) {
            val safeUid = uid?.takeIf { it > 0 } ?: return
            val token = authToken?.trim().orEmpty()
            if (token.isBlank() || bindings.containsKey(safeUid)) return
            bindings[safeUid] = PushAccountBinding(safeUid, token)
        }

        appendBinding(UserSession.currentUserId, UserSession.getToken())

        AccountManager.accounts.value
            .filter { !it.isExpired() }
            .forEach { account ->
                appendBinding(account.id, account.token)
            }

        return bindings.values.toList()
    }

    private fun buildAccountSignature(
        bindings: List<PushAccountBinding>,
        token: String,
        channel: String
    ): String {
        // Uids are sorted so account order does not matter. Example: uids 9,7 with token "T" on
        // "fcm" give "7,9|T|fcm". Auth tokens are not included, so changing one alone keeps the
        // signature.
        return bindings
            .map { it.uid }
            .sorted()
            .joinToString(",") + "|$token|$channel"
    }

    /**
     * 当前“活跃”账号 uid：用于 saveDevice 的 coid 字段。
     * 取值优先级：UserSession.currentUserId → AccountManager.currentAccountId。
     */
    private fun resolveActiveUid(): Long? {
        // The session uid takes precedence; the managed account id is used only when it is
        // positive.
        val uid = UserSession.currentUserId?.takeIf { it > 0L }
        if (uid != null) return uid
        val managed = AccountManager.currentAccountId.value
        if (managed != null && managed > 0L) return managed
        return null
    }

    /**
     * 解除服务器上该 uid 对应的设备记录。
     * 不依赖当前登录态集合，直接用传入 uid/token 发起请求。
     */
    fun unregisterAccount(uid: Long, authToken: String?) {
        // Returns silently before init.
        val ctx = appContext ?: return
        if (!PrivacyConsentManager.isAccepted(ctx)) {
            Log.d(TAG, "skip unregister before privacy consent uid=$uid")
            return
        }
        val safeToken = authToken?.trim().orEmpty()
        // Checked only after consent; the uid is used just in log lines, because removeDevice is
        // sent only the auth token and the device cid.
        if (uid <= 0L || safeToken.isBlank()) return
        scope.launch {
            val info = PushDeviceInfoProvider.collect(ctx)
            val resp = runCatching {
                DalrorelApplication.apiService.removeDevice(
                    token = safeToken,
                    cid = info.cid
                )
            }.getOrNull()
            // Success needs both isSuccess and result == true; an exception becomes null and is
            // logged as a failure.
            if (resp != null && resp.isSuccess && resp.data?.result == true) {
                // 删除成功后清理已注册签名，使下次 token_refresh 不会被跳过
                prefs?.edit()?.remove(KEY_REGISTERED_ACCOUNT_SIGNATURE)?.apply()
                Log.d(TAG, "device binding removed for uid=$uid")
            } else {
                Log.e(TAG, "device binding remove failed uid=$uid: ${resp?.message}")
            }
        }
    }

    /**
     * 批量解除多个账号的设备绑定。
     */
    fun unregisterAccounts(bindings: List<Pair<Long, String>>) {
        // Each call launches its own coroutine, so the removals run concurrently and finish in no
        // fixed order.
        bindings.forEach { (uid, token) ->
            unregisterAccount(uid, token)
        }
    }

    fun registerIfPossible(reason: String, channel: String? = null) {
        val ctx = appContext ?: return
        if (!PrivacyConsentManager.isAccepted(ctx)) {
            Log.d(TAG, "skip register before privacy consent ($reason)")
            return
        }
        val t = getStoredToken().orEmpty()
        if (t.isBlank()) return

        // An explicit channel wins; otherwise the stored channel is used, falling back to the
        // preferred one.
        val ch = channel ?: prefs?.getString(KEY_TOKEN_CHANNEL, com.dalrorel.ty.push.VendorPushManager.preferredChannel())
        if (ch != com.dalrorel.ty.push.VendorPushManager.preferredChannel()) {
            Log.d(TAG, "skip register: channel=$ch preferred=${com.dalrorel.ty.push.VendorPushManager.preferredChannel()} ($reason)")
            return
        }

        val bindings = buildPushAccountBindings()
        if (bindings.isEmpty()) {
            Log.d(TAG, "skip register: no active accounts ($reason)")
            return
        }

        val accountSignature = buildAccountSignature(bindings, t, ch.orEmpty())
        // Only token_refresh is skipped, and only when the signature, token and channel all match
        // what was last registered successfully.
        if (
            reason == "token_refresh" &&
            getRegisteredAccountSignature() == accountSignature &&
            getRegisteredToken() == t &&
            getRegisteredChannel() == ch
        ) {
            Log.d(TAG, "skip register: accounts/token/channel unchanged ($reason)")
            return
        }

        scope.launch {
            val info = PushDeviceInfoProvider.collect(ctx)
            var allSuccess = true
            // Resolved once, so every binding reports the same coid.
            val activeUid = resolveActiveUid()
            bindings.forEach { binding ->
                val resp = runCatching {
                    // Each request is authenticated with that account's own token, while appUid
                    // carries the shared push token t.
                    DalrorelApplication.apiService.saveDevice(
                        token = binding.authToken,
                        cid = info.cid,
                        osver = info.osver,
                        model = info.model,
                        brand = info.brand,
                        appUid = t,
                        coid = activeUid
                    )
                }.getOrNull()

                if (resp?.isSuccess == true && resp.data?.result == true) {
                    // Acts as continue: only failures reach the lines below.
                    return@forEach
                }

                allSuccess = false
                Log.e(TAG, "device token register failed ($reason) uid=${binding.uid}: ${resp?.message}")
            }

            // A partial failure clears the signature, so the next token_refresh retries every
            // account.
            if (allSuccess) {
                prefs?.edit()
                    ?.putString(KEY_REGISTERED_ACCOUNT_SIGNATURE, accountSignature)
                    ?.putString(KEY_REGISTERED_TOKEN, t)
                    ?.putString(KEY_REGISTERED_CHANNEL, ch)
                    ?.apply()
                Log.d(TAG, "device token registered for ${bindings.size} accounts ($reason) channel=$ch")
            } else {
                prefs?.edit()?.remove(KEY_REGISTERED_ACCOUNT_SIGNATURE)?.apply()
            }
        }
    }
}
