/*
 * Supplies host app identity to the Douyin open platform SDK. Device id and install id both return
 * DeviceIdentity's install id, and the app name comes from the package manager. Channel, app id
 * and all version values are fixed strings.
 */
package com.dalrorel.ty.data

import android.content.Context
import android.util.SparseArray
import com.bytedance.sdk.open.aweme.core.OpenHostInfoService
import com.dalrorel.ty.utils.DeviceIdentity

/**
 * 抖音开放平台宿主信息实现
 */
internal class OpenHostInfoServiceImpl(private val context: Context) : OpenHostInfoService {

    override fun getDeviceId(): String {
        // REQUIRED: 设备唯一标识
        return DeviceIdentity.getOrCreateInstallId(context)
    }

    override fun getChannel(): String {
        // REQUIRED: 应用渠道
        return "112"
    }

    override fun getAppId(): String {
        // REQUIRED: 应用包名
        return "com.dalrorel.ty"
    }

    override fun getAppName(): String {
        // REQUIRED: 应用名称
        // 使用注入的context获取应用名称
        val applicationInfo = context.applicationInfo
        val packageManager = context.packageManager
        // Falls back to an empty string when the package manager gives no label.
        return packageManager.getApplicationLabel(applicationInfo)?.toString() ?: ""
    }

    override fun getUpdateVersionCode(): String {
        // REQUIRED: 升级用的版本号
        return "2802"
    }

    override fun getVersionCode(): String {
        // REQUIRED: 外显的版本号
        return "2802"
    }

    override fun getVersionName(): String {
        // REQUIRED: 版本名
        return "2.8.2"
    }

    override fun getInstallId(): String {
        return DeviceIdentity.getOrCreateInstallId(context)
    }

    /**
     * Returns an empty array, so no extra host fields are reported.
     */
    override fun extraInfo(): SparseArray<String> {
        return SparseArray()
    }
}
