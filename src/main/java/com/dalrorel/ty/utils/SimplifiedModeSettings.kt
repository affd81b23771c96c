/*
 * Fetches an on/off flag for simplified mode from the backend and holds it in Compose state,
 * together with a loading flag, so composables that read them recompose when they change.
 * loadConfig sends a fixed project code, the platform name and the installed app version. It
 * updates the flag only on a successful response that carries data, and any other outcome leaves
 * the previous value in place.
 */
package com.dalrorel.ty.utils

import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private const val TAG = "SimplifiedModeSettings"

/**
 * 精简模式配置管理器
 *
 * 负责从后端加载精简模式开关。
 */
object SimplifiedModeSettings {

    private val apiService: ApiService = DalrorelApplication.getApiService()
    /**
     * The Main dispatcher keeps the isLoading check and the state writes on one thread, and
     * SupervisorJob stops one failed launch from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _isEnabled = mutableStateOf(false)
    fun isEnabled(): Boolean = _isEnabled.value

    private val _isLoading = mutableStateOf(false)
    val isLoading: Boolean
        get() = _isLoading.value

    fun loadConfig() {
        // A second call is skipped while a request is in flight; the flag is cleared after either
        // outcome.
        if (isLoading) return
        _isLoading.value = true
        scope.launch {
            runCatching {
                apiService.getSimplifiedModeEnabledPublic(
                    "OPPO",
                    "android",
                    currentAppVersion()
                )
            }.onSuccess { resp ->
                if (resp.isSuccess && resp.data != null) {
                    // A null enabled counts as 0, so the flag turns on only for positive values
                    // such as 1.
                    _isEnabled.value = (resp.data.enabled ?: 0) > 0
                    Log.d(TAG, "精简模式配置已加载 project=OPPO enabled=${isEnabled()}")
                } else {
                    Log.w(TAG, "精简模式配置响应失败 project=OPPO status=${resp.code} msg=${resp.message}")
                }
            }.onFailure { e ->
                Log.e(TAG, "精简模式配置加载失败 project=OPPO: ${e.message}", e)
            }
            _isLoading.value = false
        }
    }

    fun updateLocal(enabled: Boolean) {
        // A later loadConfig result overwrites this local value.
        _isEnabled.value = enabled
    }

    private fun currentAppVersion(): String {
        return runCatching {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                DalrorelApplication.getInstance().packageManager.getPackageInfo(
                    DalrorelApplication.getInstance().packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                DalrorelApplication.getInstance().packageManager.getPackageInfo(
                    DalrorelApplication.getInstance().packageName,
                    0
                )
            }
            // A fixed version string is used if versionName is null or the lookup throws.
            packageInfo.versionName ?: "2.8.2"
        }.getOrDefault("2.8.2")
    }
}
