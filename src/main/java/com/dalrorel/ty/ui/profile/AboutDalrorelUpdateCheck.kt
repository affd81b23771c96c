/*
 * Runs a manual update check from the settings screen. It raises a Compose flag, then asks
 * AppUpdateManager to check and handle an update with the MANUAL trigger. Each result kind becomes
 * one log line and one notification. The flag is lowered again once the result has been handled.
 */
package com.dalrorel.ty.ui.profile

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.utils.AppUpdateManager
import com.dalrorel.ty.utils.NotificationManager

/**
 * 检查更新
 */
suspend fun checkForUpdates(
    versionName: String,
    context: Context,
    checkingUpdate: MutableState<Boolean>,
) {
    // Set before the suspending call, so anything observing this state sees the check as running
    // for the whole time it takes.
    checkingUpdate.value = true
    Log.d("SettingsPages", "🔎 手动检查更新开始 versionName=$versionName")
    // UpToDate and SkipAutoCheck share a branch, and both tell the user the current version is the
    // latest. PromptRequired only logs the prompt and announces the new version; this function
    // starts no install itself.
    when (val result = AppUpdateManager.checkAndHandle(context, AppUpdateManager.UpdateTrigger.MANUAL)) {
        is AppUpdateManager.UpdateHandleResult.UpToDate,
        is AppUpdateManager.UpdateHandleResult.SkipAutoCheck -> {
            Log.d("SettingsPages", "✅ 更新检查结果=UpToDate/SkipAutoCheck versionName=$versionName")
            NotificationManager.showSuccess("版本检查", "当前已是最新版本 $versionName")
        }

        is AppUpdateManager.UpdateHandleResult.SilentPatchApplied -> {
            Log.d("SettingsPages", "✅ 静默补丁已应用 version=${result.version} message=${result.message}")
            NotificationManager.showSuccess("更新完成", result.message)
        }

        is AppUpdateManager.UpdateHandleResult.PromptRequired -> {
            val info = result.prompt.info
            val artifact = result.prompt.installArtifact
            Log.d(
                "SettingsPages",
                "⬆️ 需要更新 version=${info.version} code=${info.versionCode} force=${info.isForce} silent=${info.shouldTrySilentPatch} artifactUrl=${artifact.url} sha256=${artifact.sha256} size=${artifact.size} reason=${result.prompt.reason}",
            )
            NotificationManager.showSuccess("发现新版本", "请确认安装 ${result.prompt.info.version}")
        }

        is AppUpdateManager.UpdateHandleResult.Failed -> {
            Log.e("SettingsPages", "❌ 更新检查失败 message=${result.message}")
            NotificationManager.showWarning("检查失败", result.message)
        }
    }

    Log.d("SettingsPages", "🔎 手动检查更新结束")
    // Reached after whichever branch ran, so the flag is false again on every result the check
    // returns.
    checkingUpdate.value = false
}
