/*
 * Shows an unread-message count on the launcher icon by posting, or cancelling, one ongoing silent
 * notification that carries the count as its number. updateBadge first makes sure the channel
 * exists. It then returns without acting when notifications are disabled, or when
 * POST_NOTIFICATIONS is not granted on Android 13 and later. Every call uses the same notification
 * id, so a new count replaces the earlier notification rather than adding another.
 */
package com.dalrorel.ty.utils

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.dalrorel.ty.R

/**
 * 桌面角标管理器
 * 通过常驻通知实现桌面 App 图标角标效果
 */
object BadgeManager {
    private const val CHANNEL_ID = "chat_badge_channel"
    private const val CHANNEL_NAME = "消息角标"
    private const val NOTIFICATION_ID = 10086

    /**
     * 更新桌面角标数量
     * @param context 应用上下文
     * @param count 未读消息总数，0 表示清除角标
     */
    fun updateBadge(context: Context, count: Int) {
        ensureChannel(context)
        val notificationManager = NotificationManagerCompat.from(context)
        if (!notificationManager.areNotificationsEnabled()) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        // Zero and negative counts both clear the badge, so count -3 cancels the notification just
        // as 0 does.
        if (count <= 0) {
            notificationManager.cancel(NOTIFICATION_ID)
            return
        }

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_message_badge)
            .setContentTitle("特友")
            .setContentText("你有${count}条新消息")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setAutoCancel(false)
            .setOngoing(true)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setNumber(count)
            .build()

        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Creates the channel only on Android 8 and later, with badges allowed. An existing channel is
     * returned from early and left untouched, so later changes to its name or importance here
     * never reach devices that already have the channel.
     */
    private fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (notificationManager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            setShowBadge(true)
        }
        notificationManager.createNotificationChannel(channel)
    }
}
