/*
 * Runs one update download-and-install for a prompt, holds a caller-owned downloading flag for its
 * duration, and reports the outcome as a notification.
 */
package com.dalrorel.ty

import androidx.activity.ComponentActivity
import com.dalrorel.ty.utils.AppUpdateCoordinator
import com.dalrorel.ty.utils.AppUpdateManager
import com.dalrorel.ty.utils.AppUpdatePrompt
import com.dalrorel.ty.utils.NotificationManager

internal suspend fun runUpdateDownload(
        activity: ComponentActivity,
        prompt: AppUpdatePrompt,
        isDownloading: () -> Boolean,
        setDownloading: (Boolean) -> Unit
    ) {
        // The flag is set before the suspend call, so a second tap during the download returns
        // here without starting another download.
        if (isDownloading()) return
        setDownloading(true)
        when (val result = AppUpdateManager.downloadAndInstall(activity, prompt)) {
            is AppUpdateManager.InstallResult.Started -> {
                // Only a started install clears the prompt. On a missing permission or a failure
                // the prompt stays, so the user can try again.
                setDownloading(false)
                AppUpdateCoordinator.clearPrompt()
                NotificationManager.showSuccess(
                    title = "开始安装",
                    message = "已打开系统安装器"
                )
            }
            is AppUpdateManager.InstallResult.NeedInstallPermission -> {
                setDownloading(false)
                NotificationManager.showWarning(
                    title = "需要权限",
                    message = "请允许安装未知来源应用后重试"
                )
            }
            is AppUpdateManager.InstallResult.Failed -> {
                setDownloading(false)
                NotificationManager.showError(
                    title = "更新失败",
                    message = result.message
                )
            }
        }
    }
