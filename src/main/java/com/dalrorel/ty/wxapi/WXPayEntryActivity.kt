/*
 * Receives the WeChat payment callback, lets the SDK parse it into onResp, and forwards payment
 * results to PaymentManager before closing. The IWXAPI handle is created in onCreate and reused by
 * onNewIntent, so a callback that arrives while this activity is alive is handled the same way.
 * Most of onResp prints diagnostic text; only responses of type 5 reach PaymentManager and
 * finish().
 */
package com.dalrorel.ty.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.dalrorel.ty.payment.PaymentManager

/**
 * 微信支付回调处理Activity
 * 必须与微信开放平台配置的包名一致：{包名}.wxapi.WXPayEntryActivity
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    /**
     * Null until onCreate assigns it; onNewIntent skips dispatch while it is null.
     */
    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        
        try {
            // An exception thrown while parsing the intent is logged and not rethrown, so in that
            // case onResp is not called.
            api?.handleIntent(intent, this)
        } catch (e: Exception) {
            Log.e("WXPayEntry", "处理微信回调异常: " + e.message)
            e.printStackTrace()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stores the new intent so getIntent() reflects the latest callback.
        setIntent(intent)
        if (api != null) {
            api!!.handleIntent(intent, this)
        }
    }

    override fun onReq(req: BaseReq?) {
        // 微信发送请求到第三方应用时，会回调到该方法
        Log.i("WXPayEntry", "onReq: " + req?.getType())
    }

    override fun onResp(resp: BaseResp?) {
        // The printed lines only report values and hints; they do not affect which branch runs.
        println("========================================")
        println("📲 [微信回调] 收到微信支付回调")
        println("  - type: " + resp?.type)
        println("  - errCode: " + resp?.errCode)
        println("  - errStr: " + resp?.errStr)
        println("========================================")
        println("📖 [微信回调] 错误代码说明:")
        println("  0 = 支付成功")
        println("  -1 = 支付失败")
        println("    * 可能原因1: 后端生成的签名(sign)不正确")
        println("    * 可能原因2: 微信开放平台的应用签名配置错误")
        println("    * 可能原因3: 微信开放平台的包名配置错误")
        println("    * 可能原因4: AppID 不匹配")
        println("  -2 = 用户取消支付")
        println("========================================")

        // Responses of other types, or a null response, are only printed and do not reach
        // PaymentManager or finish(). For a payment response, the raw errCode and errStr go to
        // PaymentManager.handleWechatPaymentResult, which decides what each code means for the
        // app.
        if (resp != null && resp.type == 5) {  // 支付操作回调
            val errCode = resp.errCode
            val errStr = resp.errStr

            // Codes other than 0, -1 and -2 are printed as unknown with their value, but they are
            // still passed on unchanged.
            println("💳 [微信回调] 支付结果: " +
                when (errCode) {
                    0 -> "✅ 支付成功"
                    -1 -> "❌ 支付失败 - 请检查以下配置:"
                    -2 -> "⚠️ 用户取消支付"
                    else -> "未知错误($errCode)"
                }
            )

            // 如果支付失败，给出更多排查建议
            if (errCode == -1) {
                println("🔍 [微信回调] 排查建议:")
                println("  1. 检查微信开放平台配置:")
                println("     - 登录: https://open.weixin.qq.com/")
                println("     - 应用包名应为: com.dalrorel.ty")
                println("     - 应用签名应为: a21a848f2b00af7fbc09244ba76c246a")
                println("  2. 检查后端签名生成:")
                println("     - 确认使用正确的 API 密钥")
                println("     - 确认签名算法正确（MD5）")
                println("     - 确认所有参数都参与签名")
                println("========================================")
            }

            // 交给PaymentManager处理支付结果
            PaymentManager.handleWechatPaymentResult(errCode, errStr)

            // 关闭当前Activity
            finish()
        }
    }
}
