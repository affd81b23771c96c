/*
 * Builds a device-and-app payload and posts it as an activity heartbeat through the app's AI API
 * service. The payload holds a persistent install id, build properties, fixed version strings, the
 * caller's source tag and, when a positive user id exists, that id. A fingerprint hashes
 * ANDROID_ID, the install id and hardware strings into a SHA-256 hex digest. Failures of the API
 * call are logged and not rethrown.
 */
package com.dalrorel.ty.utils

import android.os.Build
import android.provider.Settings
import android.util.Log
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.UserSession
import java.security.MessageDigest

object UserActivityTracker {
    private const val TAG = "UserActivityTracker"

    suspend fun sendHeartbeat(source: String) {
        val ctx = DalrorelApplication.getInstance()
        val deviceId = DeviceIdentity.getOrCreateInstallId(ctx)
        // A linked map keeps insertion order and stays mutable so uid can be added later.
        val payload = linkedMapOf<String, String>(
            "device_fingerprint" to buildDeviceFingerprint(),
            "device_id" to deviceId,
            "device_model" to (Build.MODEL ?: "unknown"),
            "device_name" to (Build.MANUFACTURER ?: Build.BRAND ?: "Android"),
            "system_name" to "Android",
            "system_version" to (Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString()),
            "app_version" to "2.8.2",
            "build_version" to "2802",
            "source" to source
        )
        val uid = UserSession.getCurrentUserId()
        // A null, zero or negative id leaves uid out of the payload entirely.
        if (uid != null && uid > 0) {
            payload["uid"] = uid.toString()
        }
        try {
            DalrorelApplication.getAiApiService().sendUserActivityHeartbeat(payload)
        } catch (error: Throwable) {
            Log.e(TAG, "心跳上报失败 source=$source: ${error.message}", error)
        }
    }

    private fun buildDeviceFingerprint(): String {
        val ctx = DalrorelApplication.getInstance()
        // Any failure reading ANDROID_ID becomes an empty string, so the fingerprint is still
        // produced.
        val androidId = runCatching {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty()
        val installId = DeviceIdentity.getOrCreateInstallId(ctx)
        // Empty fields keep their slot, e.g. a missing ANDROID_ID gives
        // "android||<installId>|...", so field positions stay stable.
        val joined = listOf(
            "android",
            androidId,
            installId,
            Build.BRAND ?: "",
            Build.MANUFACTURER ?: "",
            Build.MODEL ?: "",
            Build.DEVICE ?: "",
            Build.PRODUCT ?: ""
        ).joinToString("|")
        return sha256(joined)
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(digest.size * 2)
        for (b in digest) {
            // Each byte becomes two lowercase hex digits, so the 32-byte digest yields 64
            // characters.
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }
}
