/*
 * Completes task id and announces any returned reward.
 */
package com.dalrorel.ty.ui.wallet

import com.dalrorel.ty.data.api.TaskCompleteRecord
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.TaskListViewModel

suspend fun completeTaskAndNotify(model: TaskListViewModel, id: Int) {
    model.completeTask(id)?.let { r: TaskCompleteRecord ->
        if (r.rewardAmount != null) {
            NotificationManager.showSuccess("完成任务", "获得 ${r.rewardAmount} 特友币")
        }
    }
}
