/*
 * Routes app payments to two providers: WeChat orders are checked and handed to the WeChat SDK,
 * and Alipay orders run through the Alipay SDK on a background thread. init must run first,
 * because it stores the context and creates and registers the shared wxApi that every WeChat
 * request reads. A WeChat payment finishes in two steps: processWechatPayment's completion only
 * reports whether the request was sent, and the final outcome arrives later through
 * handleWechatPaymentResult, which emits it on wechatResultFlow. Alipay's outcome goes straight to
 * its completion on the main thread. Package signature digests are computed and logged for
 * comparison, but a mismatch never stops a payment.
 */
package com.dalrorel.ty.payment

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.dalrorel.ty.data.api.PaymentData
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 支付管理类
 * 处理微信支付和支付宝支付
 */
object PaymentManager {

    /**
     * Set only by init and null until then. Every WeChat step reads it through safe calls, so an
     * uninitialised manager makes processWechatPayment fail with the not-installed message.
     */
    private var wxApi: IWXAPI? = null
    /**
     * Holds the context from the most recent init call. It is used only for the pre-payment
     * signature log, which is skipped while this is null.
     */
    private var currentContext: Context? = null

    // 微信支付结果流（使用 SharedFlow 实现事件广播）
    private val _wechatResultFlow = kotlinx.coroutines.flow.MutableSharedFlow<WechatPayResult>(replay = 0, extraBufferCapacity = 1)
    /**
     * This is the public read-only view of the results. With replay 0, a result emitted while
     * nobody is collecting is never delivered to later collectors, so a screen must already be
     * collecting before WeChat returns. The single extra buffer slot lets the non-suspending
     * tryEmit hand a result over without waiting.
     */
    val wechatResultFlow: kotlinx.coroutines.flow.SharedFlow<WechatPayResult> = _wechatResultFlow.asSharedFlow()

    // 微信AppID
    private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"

    // 预期的App签名（MD5格式）
    // 签名指纹：04:ad:44:29:28:72:48:56:4d:93:b4:3c:79:36:12:ca
    private const val EXPECTED_SIGNATURE = "04ad4429287248564d93b43c793612ca"

    // 支付结果类
    sealed class WechatPayResult {
        /**
         * Emitted for errCode 0.
         */
        object Success : WechatPayResult()
        /**
         * Emitted for errCode -2.
         */
        object Cancelled : WechatPayResult()
        /**
         * Carries a fixed message for errCode -1. For any other code it carries errStr, or a
         * generic text when errStr is null.
         */
        data class Failed(val error: String?) : WechatPayResult()
    }

    private const val TAG = "PaymentManager"

    
    /**
     * 获取当前应用的签名MD5
     */
    private fun getCurrentAppSignature(context: Context): String? {
        // Hashes only the first signer with MD5 and returns 32 lower-case hex characters. It
        // returns null when there are no signatures or when any exception is thrown. "%02x"
        // renders byte -1 as "ff" and byte 10 as "0a", so each of the 16 digest bytes yields
        // exactly two characters.
        return try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            )
            val signatures = packageInfo.signatures
            if (signatures != null && signatures.isNotEmpty()) {
                val signature = signatures[0]
                val md = java.security.MessageDigest.getInstance("MD5")
                md.update(signature.toByteArray())
                val digest = md.digest()
                digest.joinToString("") { "%02x".format(it) }
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取签名失败: ${e.message}")
            null
        }
    }
    
    /**
     * 初始化微信SDK
     */
    fun init(context: Context) {
        // Stored before any SDK setup, so the pre-payment signature log can use it even when
        // registration below fails.
        currentContext = context

        Log.i(TAG, "[WECHAT_INIT] ========================================")
        Log.i(TAG, "[WECHAT_INIT] 🚀 初始化微信支付SDK")
        Log.i(TAG, "[WECHAT_INIT] AppID: $WECHAT_APP_ID")
        Log.i(TAG, "[WECHAT_INIT] ========================================")
        
        // 获取并打印当前APK签名
        try {
            // Unlike getCurrentAppSignature, this hashes and logs every signer. The result is only
            // informational, and any exception is caught so the SDK registration below always
            // runs.
            val signatures = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            ).signatures
            
            if (signatures != null && signatures.isNotEmpty()) {
                for (signature in signatures) {
                    val md = java.security.MessageDigest.getInstance("MD5")
                    md.update(signature.toByteArray())
                    val digest = md.digest()
                    val currentSignature = digest.joinToString("") { "%02x".format(it) }
                    val expectedSignature = "a21a848f2b00af7fbc09244ba76c246a"
                    
                    System.out.println("[WECHAT_SIGNATURE] ========================================")
                    System.out.println("[WECHAT_SIGNATURE] 当前APK签名: $currentSignature")
                    System.out.println("[WECHAT_SIGNATURE] 配置的签名: $expectedSignature")
                    System.out.println("[WECHAT_SIGNATURE] 签名是否匹配: ${currentSignature == expectedSignature}")
                    
                    Log.e(TAG, "[WECHAT_SIGNATURE] 当前APK签名: $currentSignature")
                    Log.e(TAG, "[WECHAT_SIGNATURE] 配置的签名: $expectedSignature")
                    
                    if (currentSignature != expectedSignature) {
                        Log.e(TAG, "[WECHAT_SIGNATURE] ❌❌❌ 签名不匹配！这是支付失败的主要原因！")
                        Log.e(TAG, "[WECHAT_SIGNATURE] 解决方法：在微信开放平台添加签名: $currentSignature")
                        Log.e(TAG, "[WECHAT_SIGNATURE] 配置地址: https://open.weixin.qq.com/")
                        System.out.println("[WECHAT_SIGNATURE] ❌❌❌ 签名不匹配！需要在微信开放平台添加: $currentSignature")
                    } else {
                        Log.i(TAG, "[WECHAT_SIGNATURE] ✅✅✅ 签名匹配！APK签名正确")
                        System.out.println("[WECHAT_SIGNATURE] ✅✅✅ 签名匹配")
                    }
                    System.out.println("[WECHAT_SIGNATURE] ========================================")
                }
            } else {
                Log.e(TAG, "[WECHAT_SIGNATURE] ❌ 无法获取APK签名！signatures为空")
            }
        } catch (e: Exception) {
            Log.e(TAG, "[WECHAT_SIGNATURE] 获取APK签名异常: ${e.message}")
            e.printStackTrace()
        }

        // The third argument true asks the SDK to check the app signature. A repeated init call
        // replaces the earlier instance.
        wxApi = WXAPIFactory.createWXAPI(context, WECHAT_APP_ID, true)

        Log.i(TAG, "📋 创建wxApi:")
        Log.i(TAG, "  - wxApi对象: ${wxApi != null}")

        // The registration result is only logged. A false result neither stops init nor clears
        // wxApi, so later payments still try to send.
        val registerResult = wxApi?.registerApp(WECHAT_APP_ID)

        Log.i(TAG, "[WECHAT_INIT] 注册结果: $registerResult")
        Log.i(TAG, "[WECHAT_INIT] 微信是否安装: ${wxApi?.isWXAppInstalled}")
        Log.i(TAG, "[WECHAT_INIT] 微信版本: ${wxApi?.wxAppSupportAPI}")

        if (registerResult == true) {
            Log.i(TAG, "[WECHAT_INIT] ✅ 微信应用注册成功")
        } else {
            Log.e(TAG, "[WECHAT_INIT] ❌ 微信应用注册失败")
        }
        Log.i(TAG, "[WECHAT_INIT] ========================================")
    }
    
    /**
     * 处理微信支付
     */
    fun processWechatPayment(paymentData: PaymentData, completion: (Boolean, String?) -> Unit) {
        // Calls completion exactly once on every path. Checks fail fast in this order: missing
        // param, any null field, WeChat not installed, empty sign or prepayid, zero API support,
        // and finally the sendReq result.
        val param = paymentData.param
        if (param == null) {
            Log.e(TAG, "❌ 支付参数无效")
            completion(false, "支付参数无效")
            return
        }
        
        val partnerId = param.partnerid
        val prepayId = param.prepayid
        val packageValue = param.packageValue
        val nonceStr = param.noncestr
        val timeStamp = param.timestamp
        val sign = param.sign
        
        // Rejects nulls only. Empty strings pass here, and only sign and prepayid are checked
        // again for emptiness below.
        if (partnerId == null || prepayId == null || packageValue == null || 
            nonceStr == null || timeStamp == null || sign == null) {
            completion(false, "微信支付参数不完整")
            return
        }
        
        // 确保微信已安装
        if (wxApi?.isWXAppInstalled != true) {
            // Also reached when init has not run, because a null wxApi makes the check null rather
            // than true.
            Log.e(TAG, "❌ 微信未安装")
            completion(false, "请先安装微信应用")
            return
        }

        // 🔍 支付前验证签名
        currentContext?.let { ctx ->
            val currentSignature = getCurrentAppSignature(ctx)
            // Runs only if init stored a context. A mismatch, or a null digest, is printed but the
            // payment still goes ahead.
            val expectedSignature = EXPECTED_SIGNATURE
            System.out.println("[WECHAT_PAY_CHECK] ========================================")
            System.out.println("[WECHAT_PAY_CHECK] 支付前签名验证:")
            System.out.println("[WECHAT_PAY_CHECK] 当前APK签名: $currentSignature")
            System.out.println("[WECHAT_PAY_CHECK] 配置的签名: $expectedSignature")
            System.out.println("[WECHAT_PAY_CHECK] 签名匹配: ${currentSignature == expectedSignature}")
            if (currentSignature != expectedSignature) {
                System.out.println("[WECHAT_PAY_CHECK] ❌❌❌ 警告：签名不匹配！")
                System.out.println("[WECHAT_PAY_CHECK] 这将导致支付失败（errCode=-1）")
                System.out.println("[WECHAT_PAY_CHECK] 解决方法：")
                System.out.println("[WECHAT_PAY_CHECK] 1. 打开 https://open.weixin.qq.com/")
                System.out.println("[WECHAT_PAY_CHECK] 2. 进入移动应用")
                System.out.println("[WECHAT_PAY_CHECK] 3. 添加应用签名: $currentSignature")
                Log.e(TAG, "[WECHAT_PAY_CHECK] ❌ 签名不匹配: 当前=$currentSignature, 配置=$expectedSignature")
            } else {
                System.out.println("[WECHAT_PAY_CHECK] ✅✅✅ 签名匹配！可以正常支付")
                Log.i(TAG, "[WECHAT_PAY_CHECK] ✅ 签名验证通过")
            }
            System.out.println("[WECHAT_PAY_CHECK] ========================================")
        }

        // 📊 详细的支付参数日志（帮助调试sign问题）
        Log.i(TAG, "🔍 创建微信支付请求...")
        Log.i(TAG, "[WECHAT_PAY_DEBUG] ========================================")
        Log.i(TAG, "[WECHAT_PAY_DEBUG] 后端返回的支付参数:")
        Log.i(TAG, "[WECHAT_PAY_DEBUG] appid: ${param.appid}")
        Log.i(TAG, "[WECHAT_PAY_DEBUG] partnerid: $partnerId")
        Log.i(TAG, "[WECHAT_PAY_DEBUG] prepayid: $prepayId")
        Log.i(TAG, "[WECHAT_PAY_DEBUG] package: $packageValue")
        Log.i(TAG, "[WECHAT_PAY_DEBUG] noncestr: $nonceStr")
        Log.i(TAG, "[WECHAT_PAY_DEBUG] timestamp: $timeStamp")
        Log.i(TAG, "[WECHAT_PAY_DEBUG] sign: $sign")
        Log.i(TAG, "[WECHAT_PAY_DEBUG] sign长度: ${sign.length}")
        Log.i(TAG, "[WECHAT_PAY_DEBUG] ========================================")

        // 重要提示：微信V3二次签名应包含4个参数
        Log.w(TAG, "[WECHAT_PAY_DEBUG] 签名验证说明:")
        Log.w(TAG, "[WECHAT_PAY_DEBUG] 微信V3二次签名应包含4个参数:")
        Log.w(TAG, "[WECHAT_PAY_DEBUG] 1. appid=${param.appid}")
        Log.w(TAG, "[WECHAT_PAY_DEBUG] 2. timestamp=$timeStamp")
        Log.w(TAG, "[WECHAT_PAY_DEBUG] 3. noncestr=$nonceStr")
        Log.w(TAG, "[WECHAT_PAY_DEBUG] 4. prepay_id=$prepayId (注意格式)")
        Log.i(TAG, "[WECHAT_PAY_DEBUG] ========================================")

        // 🔧 检查sign是否为空
        if (sign.isNullOrEmpty()) {
            // Since nulls were rejected above, this triggers only for an empty sign string.
            Log.e(TAG, "❌ sign 参数为空！")
            completion(false, "支付签名参数为空")
            return
        }

        // 🔧 检查prepayid是否为空
        if (prepayId.isNullOrEmpty()) {
            // Like the sign check, this only catches an empty string.
            Log.e(TAG, "❌ prepayid 参数为空！")
            completion(false, "预支付ID为空")
            return
        }

        Log.i(TAG, "✅ 所有必需参数验证通过")
        Log.i(TAG, "========================================")

        // appId comes from the local constant, not from param.appid. The server's appid is only
        // logged.
        val req = PayReq().apply {
            appId = WECHAT_APP_ID
            this.partnerId = partnerId
            this.prepayId = prepayId
            this.packageValue = packageValue
            this.nonceStr = nonceStr
            this.timeStamp = timeStamp
            this.sign = sign
        }
        
        // 添加详细日志，排查问题
        System.out.println("[WECHAT_PAY_DEBUG] ========================================")
        System.out.println("[WECHAT_PAY_DEBUG] 发送给微信SDK的请求参数:")
        System.out.println("[WECHAT_PAY_DEBUG] ========================================")
        System.out.println("[WECHAT_PAY_DEBUG] appId = ${req.appId}")
        System.out.println("[WECHAT_PAY_DEBUG] partnerId = ${req.partnerId}")
        System.out.println("[WECHAT_PAY_DEBUG] prepayId = ${req.prepayId}")
        System.out.println("[WECHAT_PAY_DEBUG] packageValue = ${req.packageValue}")
        System.out.println("[WECHAT_PAY_DEBUG] nonceStr = ${req.nonceStr}")
        System.out.println("[WECHAT_PAY_DEBUG] timeStamp = ${req.timeStamp}")
        System.out.println("[WECHAT_PAY_DEBUG] sign = ${req.sign}")
        System.out.println("[WECHAT_PAY_DEBUG] ========================================")
        
        // 发送支付请求
        Log.i(TAG, "🔍 发送微信支付请求...")
        Log.i(TAG, "========================================")
        Log.i(TAG, "📋 检查微信SDK状态:")
        Log.i(TAG, "  - wxApi是否为null: ${wxApi == null}")
        Log.i(TAG, "  - 微信是否安装: ${wxApi?.isWXAppInstalled}")
        Log.i(TAG, "  - 微信是否支持API: ${wxApi?.wxAppSupportAPI}")
        Log.i(TAG, "========================================")
        
        if (wxApi == null) {
            Log.e(TAG, "❌ wxApi为null，微信SDK未初始化")
            completion(false, "微信SDK未初始化，请重启应用")
            return
        }
        
        if (wxApi?.isWXAppInstalled == true) {
            // 检查微信版本是否支持
            val wxSupported = wxApi?.wxAppSupportAPI ?: 0
            // A null support level is also turned into 0, so both a missing and a zero value end
            // with the update-WeChat message.
            if (wxSupported == 0) {
                Log.e(TAG, "❌ 微信版本过低或不支持支付API (code: $wxSupported)")
                completion(false, "微信版本过低，请更新微信")
                return
            }
            
            Log.i(TAG, "✅ 微信支持的API版本: $wxSupported")
            Log.i(TAG, "✅ 微信SDK检查通过，发送支付请求...")
            Log.i(TAG, "========================================")
            
            // 调用微信SDK发送支付请求
            Log.i(TAG, "🚀 准备调用 wxApi.sendReq()...")
            val sendResult = wxApi?.sendReq(req)
            Log.i(TAG, "📊 wxApi.sendReq() 返回结果: $sendResult")
            Log.i(TAG, "========================================")
            
            // true means the SDK accepted the request for launch, not that payment completed. The
            // real outcome comes later on wechatResultFlow.
            if (sendResult == true) {
                Log.i(TAG, "✅ 微信支付请求发送成功，等待微信回调...")
                Log.i(TAG, "========================================")
                completion(true, null)
            } else {
                Log.e(TAG, "❌ 微信支付请求发送失败 (sendReq返回false)")
                Log.e(TAG, "========================================")
                Log.e(TAG, "🔍 可能原因:")
                Log.e(TAG, "  1. appId 错误或不匹配")
                Log.e(TAG, "  2. 支付参数格式不正确（特别是 sign）")
                Log.e(TAG, "  3. 微信开放平台未配置应用包名: com.dalrorel.ty")
                Log.e(TAG, "  4. 微信开放平台未配置应用签名")
                Log.e(TAG, "  5. 后端返回的支付参数有误")
                Log.e(TAG, "========================================")
                Log.e(TAG, "🔧 请检查:")
                Log.e(TAG, "  - 微信开放平台: https://open.weixin.qq.com/")
                Log.e(TAG, "  - 应用包名: com.dalrorel.ty")
                Log.e(TAG, "  - AppID: $WECHAT_APP_ID")
                Log.e(TAG, "========================================")
                completion(false, "微信支付启动失败，请联系客服")
            }
        } else {
            Log.e(TAG, "❌ 微信未安装")
            completion(false, "请先安装微信应用")
        }
    }
    
    /**
     * 处理支付宝支付
     */
    suspend fun processAlipayPayment(
        context: Activity,
        paymentData: PaymentData,
        completion: (Boolean, String?) -> Unit
    ) {
        // Suspends the caller for the whole Alipay session. The Activity is passed to PayTask
        // unchanged.
        val param = paymentData.param
        if (param == null) {
            Log.e(TAG, "❌ 支付参数无效")
            completion(false, "支付参数无效")
            return
        }

        val orderInfo = param.orderInfo
        // A null or empty orderInfo ends the call here. Otherwise the string goes to the SDK
        // exactly as the server sent it.
        if (orderInfo.isNullOrEmpty()) {
            completion(false, "支付宝支付参数不完整")
            return
        }

        // 调用支付宝SDK
        Log.i(TAG, "🔍 启动支付宝支付...")
        Log.i(TAG, "  - orderInfo: $orderInfo")

        // 在后台线程调用支付宝SDK
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // payV2 blocks until the Alipay flow ends, so it runs on the IO dispatcher. The true
            // argument asks the SDK to show its loading indicator.
            val alipay = PayTask(context)
            val result = alipay.payV2(orderInfo, true)

            Log.i(TAG, "📊 支付宝支付结果: $result")

            // 在主线程返回结果
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                // completion runs on Main, so callers may update UI directly. If the resultStatus
                // key is missing, the value is null, falls to the else branch and reports "支付失败:
                // null".
                val resultStatus = result["resultStatus"]
                when (resultStatus) {
                    "9000" -> {
                        Log.i(TAG, "✅ 支付宝支付成功")
                        completion(true, null)
                    }
                    "8000" -> {
                        Log.i(TAG, "⏳ 支付宝支付处理中")
                        // The processing status 8000 is reported as true, so true from this method
                        // does not prove the payment has settled.
                        completion(true, null) // 处理中也算成功
                    }
                    "6001" -> {
                        Log.i(TAG, "⚠️ 用户取消支付宝支付")
                        // 6001 and 6002 return false with their own messages. Every other status
                        // is reported with its raw code in the message.
                        completion(false, "用户取消支付")
                    }
                    "6002" -> {
                        Log.e(TAG, "❌ 支付宝网络连接出错")
                        completion(false, "网络连接出错")
                    }
                    else -> {
                        Log.e(TAG, "❌ 支付宝支付失败: $resultStatus")
                        completion(false, "支付失败: $resultStatus")
                    }
                }
            }
        }
    }
    
    /**
     * 处理微信支付结果回调
     */
    fun handleWechatPaymentResult(errCode: Int, errStr: String?) {
        // Maps a WeChat response code to a WechatPayResult and emits it on the flow. The Boolean
        // returned by tryEmit is ignored.
        System.out.println("[WECHAT_CALLBACK] ========================================")
        System.out.println("[WECHAT_CALLBACK] 收到微信支付回调")
        System.out.println("[WECHAT_CALLBACK] errCode: $errCode")
        System.out.println("[WECHAT_CALLBACK] errStr: $errStr")
        System.out.println("[WECHAT_CALLBACK] ========================================")

        Log.e(TAG, "[WECHAT_CALLBACK] 微信回调: errCode=$errCode, errStr=$errStr")

        when (errCode) {
            0 -> {
                System.out.println("[WECHAT_CALLBACK] ✅✅✅ 支付成功！")
                Log.i(TAG, "[WECHAT_CALLBACK] ✅ 支付成功")
                _wechatResultFlow.tryEmit(WechatPayResult.Success)
            }
            -1 -> {
                System.out.println("[WECHAT_CALLBACK] ❌❌❌ 支付失败！错误码: -1")
                System.out.println("[WECHAT_CALLBACK] 错误原因分析：")
                System.out.println("[WECHAT_CALLBACK] 1. APK签名不匹配（最常见原因，占90%）")
                System.out.println("[WECHAT_CALLBACK]    - 请查看上面的 [WECHAT_SIGNATURE] 日志")
                System.out.println("[WECHAT_CALLBACK]    - Debug版签名 ≠ Release版签名")
                System.out.println("[WECHAT_CALLBACK]    - 解决：在微信开放平台添加当前APK签名")
                System.out.println("[WECHAT_CALLBACK] 2. 后端生成的sign签名错误（占8%）")
                System.out.println("[WECHAT_CALLBACK]    - 商户私钥不正确")
                System.out.println("[WECHAT_CALLBACK]    - 签名算法错误")
                System.out.println("[WECHAT_CALLBACK] 3. AppID不匹配（占2%）")
                System.out.println("[WECHAT_CALLBACK]    - 检查后端配置的AppID")
                System.out.println("[WECHAT_CALLBACK] ========================================")
                Log.e(TAG, "[WECHAT_CALLBACK] ❌ 支付失败(-1): 签名错误")
                Log.e(TAG, "[WECHAT_CALLBACK] 最可能原因: APK签名不匹配")
                Log.e(TAG, "[WECHAT_CALLBACK] 请查看 [WECHAT_SIGNATURE] 日志确认")
                // Every -1 gets the same fixed message and errStr is dropped, unlike the branch
                // for unknown codes.
                _wechatResultFlow.tryEmit(WechatPayResult.Failed("签名验证失败，请检查配置"))
            }
            -2 -> {
                System.out.println("[WECHAT_CALLBACK] ⚠️ 用户取消支付")
                Log.i(TAG, "[WECHAT_CALLBACK] 用户取消支付")
                _wechatResultFlow.tryEmit(WechatPayResult.Cancelled)
            }
            else -> {
                System.out.println("[WECHAT_CALLBACK] ❌ 未知错误: $errCode")
                Log.e(TAG, "[WECHAT_CALLBACK] 未知错误: $errCode - $errStr")
                // For codes other than 0, -1 and -2, WeChat's errStr is passed through, or a
                // generic text when it is null.
                _wechatResultFlow.tryEmit(WechatPayResult.Failed(errStr ?: "支付错误"))
            }
        }
        System.out.println("[WECHAT_CALLBACK] ========================================")
    }
    
}
