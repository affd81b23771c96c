package com.dalrorel.ty

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.utils.AppUpdateCoordinator
import com.dalrorel.ty.utils.AppUpdateManager
import com.dalrorel.ty.utils.AppUpdatePrompt
import com.dalrorel.ty.utils.NotificationManager

internal suspend fun installAppUpdate(
        activity: ComponentActivity,
        prompt: AppUpdatePrompt,
        isInstallingUpdate: MutableState<Boolean>
    ) {
        // Every result branch resets the flag to false; set true here so the UI shows progress for
        // the whole suspended download.
        isInstallingUpdate.value = true
        when (val result = AppUpdateManager.downloadAndInstall(activity, prompt)) {
            is AppUpdateManager.InstallResult.Started -> {
                // Only a started install clears the prompt; on the permission or failure branches
                // the prompt stays so the user can retry.
                isInstallingUpdate.value = false
                AppUpdateCoordinator.clearPrompt()
                NotificationManager.showSuccess(
                    message = "开始安装",
                    description = "已打开系统安装器"
                )
            }
            is AppUpdateManager.InstallResult.NeedInstallPermission -> {
                // The prompt is kept, so once unknown-source installs are allowed the user can
                // start this update again.
                isInstallingUpdate.value = false
                NotificationManager.showWarning(
                    message = "需要权限",
                    description = "请允许安装未知来源应用后重试"
                )
            }
            is AppUpdateManager.InstallResult.Failed -> {
                isInstallingUpdate.value = false
                NotificationManager.showError(
                    message = "更新失败",
                    description = result.message
                )
            }
        }
    }
