/*
 * Answers the SDK's requests for a client code and an access code by calling the app's API in a
 * coroutine on an IO scope. Each request runs in its own coroutine and reports its result through
 * the callback, so callbacks run on an IO thread rather than the main thread. A null callback ends
 * the request without any call. Client-code failures report 41001 and access-code failures report
 * 41101, using the server or exception message or else a fixed text. The access-code path also
 * requires a logged-in user before it calls the API.
 */
package com.dalrorel.ty.data

import com.bytedance.sdk.open.aweme.core.OpenCallback
import com.bytedance.sdk.open.aweme.core.OpenHostTicketService
import com.dalrorel.ty.DalrorelApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class OpenHostTicketServiceImpl : OpenHostTicketService {
    /**
     * The SupervisorJob keeps one failed request from cancelling the others on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun requestClientCode(clientKey: String?, callback: OpenCallback<String>?) {
        scope.launch {
            if (callback == null) return@launch
            try {
                val response = DalrorelApplication.apiService.getDouyinCardClientCode()
                // Blank codes become null, so a successful response with an empty code is still
                // reported as a failure.
                val clientCode = response.data?.clientCode?.takeIf { it.isNotBlank() }
                if (response.isSuccess && clientCode != null) {
                    callback.onSuccess(clientCode)
                } else {
                    callback.onFail(41001, response.message ?: "获取client_code失败")
                }
            } catch (e: Exception) {
                callback.onFail(41001, e.message ?: "获取client_code失败")
            }
        }
    }

    override fun requestAccessCode(clientKey: String?, openId: String?, callback: OpenCallback<String>?) {
        scope.launch {
            if (callback == null) return@launch
            // Fails fast with 41101 without any network call when no user info is stored.
            if (UserSession.getUserInfo() == null) {
                callback.onFail(41101, "用户未登录")
                return@launch
            }
            try {
                val response = DalrorelApplication.apiService.getDouyinCardAccessCode()
                // Same blank check as the client code: isSuccess alone is not enough to succeed.
                val accessCode = response.data?.accessCode?.takeIf { it.isNotBlank() }
                if (response.isSuccess && accessCode != null) {
                    callback.onSuccess(accessCode)
                } else {
                    callback.onFail(41101, response.message ?: "获取access_code失败")
                }
            } catch (e: Exception) {
                callback.onFail(41101, e.message ?: "获取access_code失败")
            }
        }
    }
}
