package com.dalrorel.ty.utils

import android.app.NotificationChannel
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.dalrorel.ty.R

object PublishNotificationManager {
    private const val CHANNEL_ID = "publish_progress_channel"
    private const val CHANNEL_NAME = "发布进度"
    private const val NOTIFICATION_ID = 12001

    private val _overlayState = mutableStateOf<PublishOverlayState?>(null)
    internal val overlayState: State<PublishOverlayState?> = _overlayState

    fun showProgress(context: Context, message: String, progress: Int) {
        updateOverlay(message, progress, if (progress >= 80) PublishOverlayStatus.PUBLISHING else PublishOverlayStatus.UPLOADING)
        postNotification(context, message, progress, true, false)
    }

    fun updateProgress(context: Context, progress: Int, message: String) {
        updateOverlay(message, progress, if (progress >= 80) PublishOverlayStatus.PUBLISHING else PublishOverlayStatus.UPLOADING)
        postNotification(context, message, progress, true, false)
    }

    fun showSuccess(context: Context, message: String) {
        updateOverlay(message, 100, PublishOverlayStatus.SUCCESS)
        postNotification(context, message, 100, false, true)
    }

    fun showFailed(context: Context, message: String) {
        updateOverlay(message, 0, PublishOverlayStatus.FAILED)
        postNotification(context, message, 0, false, true)
    }

    fun hide(context: Context) {
        hideOverlay()
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    fun hideOverlay() {
        _overlayState.value = null
    }

    private fun updateOverlay(message: String, progress: Int, status: PublishOverlayStatus) {
        _overlayState.value = PublishOverlayState(message = message, progress = progress.coerceIn(0, 100), status = status)
    }

    private fun postNotification(
        context: Context,
        message: String,
        progress: Int,
        ongoing: Boolean,
        autoCancel: Boolean
    ) {
        if (!canNotify(context)) {
            Log.d("PublishBackground", "通知权限未开启，跳过通知显示")
            return
        }
        ensureChannel(context)
        val safeProgress = progress.coerceIn(0, 100)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_message_badge)
            .setContentTitle(CHANNEL_NAME)
            .setContentText(message)
            .setOnlyAlertOnce(true)
            .setOngoing(ongoing)
            .setAutoCancel(autoCancel)
            .setProgress(100, safeProgress, false)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    private fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        if (manager.getNotificationChannel(CHANNEL_ID) != null) {
            return
        }
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            android.app.NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "发布进度通知"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    private fun canNotify(context: Context): Boolean {
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }
}
