/*
 * Claims reward rid and reports the result as a success or error notification.
 */
package com.dalrorel.ty.ui.wallet

import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.MyWalletViewModel

suspend fun claimWalletRewardFirst(viewModel: MyWalletViewModel, rid: String) {
    val r = viewModel.claimReward(rid)
    if (r?.success == true) {
        // 优先显示随机金额，其次固定金额
        val amt = r.randomAmount ?: r.amount ?: 0
        NotificationManager.showSuccess("领取成功", "获得 $amt 特友币")
    } else {
        // Null results also land here, with a generic retry message.
        NotificationManager.showError("领取失败", r?.message ?: "请稍后重试")
    }
}
