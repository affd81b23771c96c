/*
 * Receives the callback intent that the WeChat app sends back after an authorization or share
 * request, lets the SDK route it to onResp, and turns the result into something the rest of the
 * app can observe. Authorization results become local broadcasts that carry either the
 * authorization code or an error message. Share results are passed to NotificationManager. The
 * IWXAPI handle is created in onCreate and reused in onNewIntent, and each handled response ends
 * with finish().
 */
package com.dalrorel.ty.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.dalrorel.ty.utils.NotificationManager

/**
 * 微信回调处理Activity
 * 处理微信授权和分享的回调结果
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    /**
     * Null until onCreate runs; onNewIntent only dispatches once it has been set.
     */
    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate: 收到微信回调")

        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
        api?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent: 收到微信回调")
        // Replaces the stored intent so later getIntent() calls see this newest callback rather
        // than the one that started the activity.
        setIntent(intent)
        if (api != null) {
            api!!.handleIntent(intent, this)
        }
    }

    override fun onReq(req: BaseReq?) {
        Log.d(TAG, "onReq: " + req?.getType())
    }

    override fun onResp(resp: BaseResp?) {
        val type = resp?.getType()
        val errCode = resp?.errCode
        val errStr = resp?.errStr

        Log.d(TAG, "onResp: type=" + type + ", errCode=" + errCode + ", errStr=" + errStr)

        // Dispatches on the response type named by the branch comments. For example, a response of
        // type 1 with errCode -2 goes to handleAuthResponse and yields
        // ACTION_WECHAT_AUTH_CANCELED.
        if (type == 1) {
            // 授权回调
            handleAuthResponse(if (resp is SendAuth.Resp) (resp as SendAuth.Resp?) else null)
        } else if (type == 2) {
            // 分享回调
            handleShareResponse(resp)
        } else {
            Log.w(TAG, "未知的回调类型: " + resp?.getType())
            // Unrecognised types still close the activity, because otherwise only the two handlers
            // call finish().
            finish()
        }
    }

    /**
     * 处理授权回调
     */
    private fun handleAuthResponse(resp: SendAuth.Resp?) {
        val errCode = resp?.errCode
        val code = resp?.code

        Log.d(TAG, "handleAuthResponse: errCode=" + errCode)

        // Results are sent in-process, so listeners must register through LocalBroadcastManager
        // for the ACTION_ constants.
        val broadcastManager = LocalBroadcastManager.getInstance(this)

        // Success needs both errCode 0 and a non-empty code. A null resp gives a null errCode,
        // which matches none of the codes and falls through to the generic failure branch.
        if (errCode == 0) {
            // 授权成功
            if (!code.isNullOrEmpty()) {
                Log.i(TAG, "微信授权成功，获取到授权码")

                val successIntent = Intent(ACTION_WECHAT_AUTH_SUCCESS)
                successIntent.putExtra(EXTRA_AUTH_CODE, code)
                broadcastManager.sendBroadcast(successIntent)
            } else {
                Log.e(TAG, "微信授权成功但没有授权码")
                val errorIntent = Intent(ACTION_WECHAT_AUTH_FAILED)
                errorIntent.putExtra(EXTRA_ERROR_MESSAGE, "未获取到授权码")
                broadcastManager.sendBroadcast(errorIntent)
            }
        } else if (errCode == -2) {
            // 用户取消
            Log.i(TAG, "用户取消微信授权")
            val cancelIntent = Intent(ACTION_WECHAT_AUTH_CANCELED)
            broadcastManager.sendBroadcast(cancelIntent)
        } else if (errCode == -4) {
            // 用户拒绝授权
            Log.i(TAG, "用户拒绝微信授权")
            val denyIntent = Intent(ACTION_WECHAT_AUTH_DENIED)
            broadcastManager.sendBroadcast(denyIntent)
        } else {
            // 其他错误
            Log.e(TAG, "微信授权失败: " + resp?.errStr)
            val failIntent = Intent(ACTION_WECHAT_AUTH_FAILED)
            // Falls back to a fixed message when errStr is null.
            failIntent.putExtra(
                EXTRA_ERROR_MESSAGE, (resp?.errStr ?: "授权失败")
            )
            broadcastManager.sendBroadcast(failIntent)
        }

        // Every branch sends exactly one broadcast before the activity closes.
        finish()
    }

    /**
     * 处理分享回调
     */
    private fun handleShareResponse(resp: BaseResp?) {
        // A null response is treated as a failed share.
        if (resp != null && resp.errCode == 0) {
            NotificationManager.showSuccess("分享成功", "已成功分享到微信")
        } else {
            val errMessage = if (resp != null && resp.errStr != null) {
                resp.errStr
            } else {
                "分享失败"
            }
            NotificationManager.showError("分享失败", errMessage)
        }

        finish()
    }

    /**
     * The action strings and extra keys are the contract with broadcast receivers, so changing a
     * value here requires matching changes wherever they are received.
     */
    companion object {
        private const val TAG = "WXEntryActivity"

        // 广播Action定义
        const val ACTION_WECHAT_AUTH_SUCCESS: String = "com.dalrorel.ty.WECHAT_AUTH_SUCCESS"
        const val ACTION_WECHAT_AUTH_FAILED: String = "com.dalrorel.ty.WECHAT_AUTH_FAILED"
        const val ACTION_WECHAT_AUTH_CANCELED: String = "com.dalrorel.ty.WECHAT_AUTH_CANCELED"
        const val ACTION_WECHAT_AUTH_DENIED: String = "com.dalrorel.ty.WECHAT_AUTH_DENIED"

        // Extra keys
        const val EXTRA_AUTH_CODE: String = "code"
        const val EXTRA_ERROR_MESSAGE: String = "error"
    }
}
