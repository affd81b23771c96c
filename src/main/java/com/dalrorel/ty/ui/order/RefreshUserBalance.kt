/*
 * Fetches the current user's info, stores it in UserSession and writes its balance, divided by
 * ten, into the caller's integralBalance state. Most lines are step-numbered console logs; only
 * the UserSession update and the state write change anything. On an API failure or an exception it
 * only logs, so integralBalance keeps its previous value.
 */
package com.dalrorel.ty.ui.order

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.ApiService

// ========== 特友币刷新函数（顶层函数）==========
suspend fun refreshUserBalance(
    apiService: ApiService,
    integralBalance: MutableState<Double>
) {
    try {
        println("📡 [特友币] 步骤2: 调用API获取最新数据")
        println("   - 接口: /api/v1/user/mine/info")

        val response = apiService.getMyUserInfo()

        println("📊 [特友币] 步骤3: API响应")
        println("   - code: ${response.code}")
        println("   - success: ${response.isSuccess}")

        if (response.isSuccess && response.data != null) {
            val userInfo = response.data

            println("✅ [特友币] 步骤4: JSON解析成功")
            println("   - uid: ${userInfo.uid}")
            println("   - username: ${userInfo.username}")
            println("   - city: ${userInfo.city}")
            println("   ========================================")
            println("   ⭐⭐⭐ balance字段:")
            println("   - 原始值: ${userInfo.balance}")
            println("   - 类型: ${userInfo.balance?.javaClass?.simpleName ?: "null"}")
            println("   - 转换: ${(userInfo.balance ?: 0) / 10.0}元")
            println("   ========================================")

            // 保存到UserSession
            UserSession.updateUserInfo(userInfo)

            // ✅ 更新本地 state 变量
            val balance = (userInfo.balance ?: 0) / 10.0
            // Dividing by 10.0 makes the result a Double: a raw balance of 125 becomes 12.5, and a
            // null balance counts as 0, giving 0.0.
            integralBalance.value = balance

            println("✅ [特友币] 步骤5: 数据更新完成")
            println("   - UserSession.balance: ${UserSession.userInfo?.balance}")
            println("   - UI显示: ¥${integralBalance.value}")
            println("   - 是否可勾选: ${integralBalance.value > 0}")
        } else {
            println("❌ [特友币] API返回失败")
            println("   - code: ${response.code}")
            println("   - message: ${response.message}")
        }

    } catch (e: Exception) {
        // Any exception is caught here, including one thrown by UserSession.updateUserInfo, and it
        // is logged but not rethrown.
        println("❌❌❌ [特友币] 发生异常 ❌❌❌")
        println("   - 异常类型: ${e.javaClass.simpleName}")
        println("   - 异常信息: ${e.message}")
        e.printStackTrace()
    }
}
