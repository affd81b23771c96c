/*
 * Chooses one domestic vendor push channel from the device manufacturer and brand, and starts that
 * vendor's SDK only after privacy consent is recorded. Channels are tested in the order Huawei,
 * Xiaomi, OPPO, Vivo, falling back to "fcm", for which init starts nothing here. OPPO and Vivo
 * registration IDs arrive in asynchronous callbacks and go to PushTokenManager.onNewToken tagged
 * with their channel name. SDK exceptions are caught and logged, so init never throws from them.
 */
package com.dalrorel.ty.push

import android.content.Context
import android.os.Build
import android.util.Log

import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService
import com.huawei.agconnect.AGConnectInstance
import com.huawei.hms.push.HmsMessaging
import com.dalrorel.ty.utils.PrivacyConsentManager
import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient
import com.vivo.push.PushConfig
import com.vivo.push.listener.IPushQueryActionListener
import com.xiaomi.mipush.sdk.MiPushClient

import java.util.Locale

/**
 * 国内厂商推送初始化桥接层。
 *
 * 说明：
 * - 仅在用户同意隐私政策后，按设备厂商选择对应通道初始化；
 * - 拿到 token 后统一转发到 PushTokenManager.onNewToken。
 */
object VendorPushManager {

    private const val TAG = "VendorPush"

    /**
     * A null build field becomes an empty string. Lowercasing with Locale.ROOT keeps matching
     * independent of the device language.
     */
    private fun manufacturer(): String = (Build.MANUFACTURER ?: "").lowercase(Locale.ROOT)
    private fun brand(): String = (Build.BRAND ?: "").lowercase(Locale.ROOT)

    /**
     * Honor-branded devices are routed to HMS as well.
     */
    private fun isHuawei(): Boolean =
        manufacturer().contains("huawei") || brand().contains("huawei") || brand().contains("honor")

    /**
     * All tests are substring matches, so a brand such as "redmi" counts as Xiaomi.
     */
    private fun isXiaomi(): Boolean =
        manufacturer().contains("xiaomi") || brand().contains("xiaomi") || brand().contains("redmi") || brand().contains("mi")

    private fun isOppo(): Boolean =
        manufacturer().contains("oppo") || brand().contains("oppo") || brand().contains("oneplus") || brand().contains("realme")

    private fun isVivo(): Boolean =
        manufacturer().contains("vivo") || brand().contains("vivo") || brand().contains("iqoo")

    /**
     * The first matching test wins. For example, manufacturer "HUAWEI" with brand "HONOR" returns
     * "hms" before the Xiaomi, OPPO or Vivo tests run. A device matching none returns "fcm".
     */
    fun preferredChannel(): String = when {
        isHuawei() -> "hms"
        isXiaomi() -> "mi"
        isOppo() -> "oppo"
        isVivo() -> "vivo"
        else -> "fcm"
    }

    fun init(context: Context) {
        // Without consent, nothing is initialized or remembered, so registration only happens if
        // init is called again after consent.
        if (!PrivacyConsentManager.isAccepted(context)) {
            Log.d(TAG, "skip init before privacy consent")
            return
        }
        // "fcm" falls to the else branch, so no vendor SDK is touched for it.
        when (preferredChannel()) {
            "hms" -> initHuawei(context)
            "mi" -> initXiaomi(context)
            "oppo" -> initOppo(context)
            "vivo" -> initVivo(context)
            else -> Unit
        }
    }

    private fun initHuawei(context: Context) {
        try {
            // A failure in AGConnect initialization is swallowed here, so the auto-init flag on
            // the next line is still set. Other exceptions reach the outer catch.
            runCatching { AGConnectInstance.initialize(context) }
            HmsMessaging.getInstance(context).isAutoInitEnabled = true
            // Token 由 HuaweiPushService.onNewToken 回调上报。
            Log.d(TAG, "HMS auto init enabled, token will be delivered by service callback")
        } catch (e: Exception) {
            Log.e(TAG, "HMS init failed: ${e.message}")
        }
    }

    private fun initXiaomi(context: Context) {
        val appId = ""
        val appKey = ""
        if (appId.isBlank() || appKey.isBlank()) return
        try {
            MiPushClient.registerPush(context, appId, appKey)
        } catch (e: Exception) {
            Log.e(TAG, "MiPush init failed: ${e.message}")
        }
    }

    private fun initOppo(context: Context) {
        val appKey = ""
        val appSecret = ""
        if (appKey.isBlank() || appSecret.isBlank()) return
        try {
            // The SDK is initialized before register is called on the same context.
            HeytapPushManager.init(context, true)
            HeytapPushManager.register(context, appKey, appSecret, object : ICallBackResultService {
                override fun onRegister(code: Int, regId: String?, p2: String?, p3: String?) {
                    // Only code 0 with a non-blank registration ID is treated as success. Any
                    // other result is logged with its code and dropped.
                    if (code == 0 && !regId.isNullOrBlank()) {
                        PushTokenManager.onNewToken(regId, channel = "oppo")
                    } else {
                        Log.e(TAG, "OPPO register failed: code=$code")
                    }
                }

                // Status callbacks are ignored; only registration results and errors matter here.
                override fun onUnRegister(code: Int, p1: String?, p2: String?) = Unit
                override fun onGetPushStatus(code: Int, status: Int) = Unit
                override fun onGetNotificationStatus(code: Int, status: Int) = Unit
                override fun onSetPushTime(code: Int, p1: String?) = Unit
                override fun onError(code: Int, message: String?, p2: String?, p3: String?) {
                    Log.e(TAG, "OPPO error: code=$code message=$message")
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "OPPO init failed: ${e.message}")
        }
    }

    private fun initVivo(context: Context) {
        try {
            // The client is captured by the listener below, so the registration ID query reuses
            // the same instance.
            val client = PushClient.getInstance(context)
            client.initialize(
                PushConfig.Builder()
                    .agreePrivacyStatement(true)
                    .build()
            )
            client.turnOnPush(object : IPushActionListener {
                override fun onStateChanged(state: Int) {
                    // State 0 is treated as the push switch succeeding. Only then is the
                    // registration ID queried, again asynchronously.
                    if (state == 0) {
                        client.getRegId(object : IPushQueryActionListener {
                            override fun onSuccess(regId: String) {
                                // A blank registration ID is silently ignored rather than
                                // forwarded.
                                if (regId.isNotBlank()) {
                                    PushTokenManager.onNewToken(regId, channel = "vivo")
                                }
                            }

                            override fun onFail(err: Int) {
                                Log.e(TAG, "Vivo getRegId failed: code=$err")
                            }
                        })
                    } else {
                        Log.e(TAG, "Vivo push init failed: code=$state")
                    }
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "Vivo init failed: ${e.message}")
        }
    }
}
