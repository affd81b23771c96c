/*
 * Claims a reward by id and reports the outcome as a success or error notification.
 */
package com.dalrorel.ty.ui.car

import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.MyWalletViewModel

/**
 * 领取奖励的核心逻辑：
 * 1) 请求领取接口
 * 2) 成功/失败 统一使用通知组件展示 "领取成功/失败"
 */
suspend fun claimRewardAndNotify(
    walletViewModel: MyWalletViewModel,
    rid: String
) {
    val resp = walletViewModel.claimReward(rid)
    if (resp?.success == true) {
        // Prefers the random amount, then the fixed amount, showing 0 when both are null.
        val amount = resp.randomAmount ?: resp.amount ?: 0
        NotificationManager.showSuccess("领取成功", "获得 ${amount} 特友币")
    } else {
        NotificationManager.showError("领取失败", resp?.message ?: "请稍后重试")
    }
}
