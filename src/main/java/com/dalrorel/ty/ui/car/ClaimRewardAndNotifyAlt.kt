/*
 * Claims a reward by id, then notifies success with the amount or failure.
 */
package com.dalrorel.ty.ui.car

import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.MyWalletViewModel

/**
 * 调用领取接口，成功展示“领取成功”，失败展示“领取失败”
 */
suspend fun claimRewardAndNotifyAlt(
    walletViewModel: MyWalletViewModel,
    rid: String
) {
    val resp = walletViewModel.claimReward(rid)
    if (resp?.success == true) {
        val amount = resp.randomAmount ?: resp.amount ?: 0
        NotificationManager.showSuccess("领取成功", "获得 ${amount} 特友币")
    } else {
        // Failure also covers a null response; a missing message falls back to a generic retry
        // hint.
        NotificationManager.showError("领取失败", resp?.message ?: "请稍后重试")
    }
}
