/*
 * Every push asks for a content refresh first, then branches on whether the app is in the
 * foreground. In the foreground it ends at the in-app card. In the background it posts a
 * notification only if the permission check passes and a launch intent exists. A failed step drops
 * the notification silently.
 */
package com.dalrorel.ty.push

import android.Manifest
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.dalrorel.ty.R
import com.dalrorel.ty.data.PublishedContentRefreshBus
import com.dalrorel.ty.utils.AppForegroundObserver
import com.dalrorel.ty.utils.NotificationManager

/**
 * Shows a received push: in the foreground as an in-app card whose tap routes the payload, in the
 * background as a system notification that opens the app with the payload as "push_payload".
 */
object PublishedContentPushDispatcher {
    private const val CHANNEL_ID = "push_message_channel"
    private const val CHANNEL_NAME = "消息通知"

    fun dispatch(context: Context, title: String, body: String, data: Map<String, String>) {
        // This runs before either branch, so the refresh happens even when no notification is
        // shown afterwards.
        PublishedContentRefreshBus.requestRefresh()
        if (AppForegroundObserver.isInForeground) {
            NotificationManager.showMessageNotification(title = title, message = body) {
                PushRouter.handlePayload(data)
            }
            return
        }

        val notificationManager = NotificationManagerCompat.from(context)
        // From Android 13, posting needs the runtime POST_NOTIFICATIONS grant, and without it the
        // push ends here. Older versions need no check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        // Creating a channel whose id already exists is harmless, so this can run on every push.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, android.app.NotificationManager.IMPORTANCE_HIGH)
            )
        }

        // The current millisecond, truncated to Int, serves as both the notification id and the
        // PendingIntent request code. Pushes arriving in different milliseconds therefore get
        // separate notifications and separate pending intents.
        val notificationId = System.currentTimeMillis().toInt()
        // The launcher intent opens MainActivity, which hands "push_payload" to PushRouter.
        val intent = (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // The map is copied into a HashMap because putExtra needs a Serializable value here,
            // and the Map interface is not one.
            putExtra("push_payload", HashMap(data))
        }
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        // FLAG_UPDATE_CURRENT replaces the extras if an intent with the same request code still
        // exists.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_message_badge)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        notificationManager.notify(notificationId, notification)
    }
}
