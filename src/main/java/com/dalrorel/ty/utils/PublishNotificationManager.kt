/*
 * Shows the progress of a publish job in two places: a Compose overlay card and a single system
 * notification on its own channel. Each public call first sets overlayState and then posts the
 * notification under one fixed id, so each post replaces the last. Progress calls mark the
 * notification ongoing, while success and failure post it as dismissible and auto-cancelling.
 * Posting is skipped when notifications are disabled or, on Android 13 and later, when
 * POST_NOTIFICATIONS is not granted; the overlay still updates in those cases.
 * GlobalPublishNotificationOverlay observes overlayState and draws PublishNotificationCard, whose
 * dismiss hides only the overlay.
 */
package com.dalrorel.ty.utils

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrorel.ty.ui.theme.ThemeColor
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
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

/**
 * 关闭按钮图标
 */
@Composable
fun PublishNotificationCloseIcon() {
    // The same 12 dp close glyph in the secondary color as the banner file's icon; the card below
    // draws its own close icon in the main font color.
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "关闭",
        modifier = Modifier.size(12.dp),
        tint = ThemeColor.fontSecondary
    )
}

object PublishNotificationManager {
    /**
     * ensureChannel looks the channel up by this id, so renaming the id creates a new channel
     * rather than changing the old one.
     */
    private const val CHANNEL_ID = "publish_progress_channel"
    private const val CHANNEL_NAME = "发布进度"
    /**
     * Every post uses this one id, so each update replaces the same system notification instead of
     * adding another.
     */
    private const val NOTIFICATION_ID = 12001

    private val _overlayState = mutableStateOf<PublishOverlayState?>(null)
    internal val overlayState: State<PublishOverlayState?> = _overlayState

    fun showProgress(context: Context, message: String, progress: Int) {
        // The status switches at 80: a progress of 79 shows UPLOADING, and 80 or more shows
        // PUBLISHING.
        updateOverlay(message, progress, if (progress >= 80) PublishOverlayStatus.PUBLISHING else PublishOverlayStatus.UPLOADING)
        postNotification(context, message, progress, true, false)
    }

    /**
     * Has the same effect as showProgress; only the order of the parameters differs.
     */
    fun updateProgress(context: Context, progress: Int, message: String) {
        updateOverlay(message, progress, if (progress >= 80) PublishOverlayStatus.PUBLISHING else PublishOverlayStatus.UPLOADING)
        postNotification(context, message, progress, true, false)
    }

    /**
     * Success fixes progress at 100 and posts a notification that is not ongoing and cancels
     * itself when tapped, so the user can also swipe it away.
     */
    fun showSuccess(context: Context, message: String) {
        updateOverlay(message, 100, PublishOverlayStatus.SUCCESS)
        postNotification(context, message, 100, false, true)
    }

    fun showFailed(context: Context, message: String) {
        // Failure records progress 0; the card hides its bar for FAILED, but the system
        // notification still carries a bar set at 0.
        updateOverlay(message, 0, PublishOverlayStatus.FAILED)
        postNotification(context, message, 0, false, true)
    }

    /**
     * Clears both the overlay and the system notification; hideOverlay alone leaves the system
     * notification in place.
     */
    fun hide(context: Context) {
        hideOverlay()
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    fun hideOverlay() {
        _overlayState.value = null
    }

    private fun updateOverlay(message: String, progress: Int, status: PublishOverlayStatus) {
        // Clamps progress to 0..100, so 130 becomes 100 and -5 becomes 0, which keeps the card's
        // fraction between 0 and 1.
        _overlayState.value = PublishOverlayState(message = message, progress = progress.coerceIn(0, 100), status = status)
    }

    private fun postNotification(
        context: Context,
        message: String,
        progress: Int,
        ongoing: Boolean,
        autoCancel: Boolean
    ) {
        // The caller has already updated the overlay by this point, so a missing permission drops
        // only the system notification.
        if (!canNotify(context)) {
            Log.d("PublishBackground", "通知权限未开启，跳过通知显示")
            return
        }
        // On Android 8 and later the channel must exist before notify is called.
        ensureChannel(context)
        val safeProgress = progress.coerceIn(0, 100)
        // The title is the channel name. setOnlyAlertOnce stops later progress updates from
        // sounding or vibrating again after the first post, and setProgress draws a determinate
        // bar out of 100.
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
        // Notification channels only exist from Android 8 (O) on; older versions rely on the
        // priority set in the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        // An existing channel is left as it is, so changes made here to its name, description or
        // importance do not reach devices that have already created it.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) {
            return
        }
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            android.app.NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "发布进度通知"
            // The channel shows no launcher badge.
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    private fun canNotify(context: Context): Boolean {
        val manager = NotificationManagerCompat.from(context)
        // If the app's notifications are switched off, nothing is posted, whatever the permission
        // state.
        if (!manager.areNotificationsEnabled()) return false
        // Below Android 13, POST_NOTIFICATIONS is not a runtime permission, so enabled
        // notifications are enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }
}

private const val DEBUG_TAG = "GB_VIDEO_COMPRESS"
private const val TAG = "PublishBackground"

@Composable
fun GlobalPublishNotificationOverlay() {
    // Reading .value during composition subscribes this composable to overlayState.
    val state = PublishNotificationManager.overlayState.value
    val density = LocalDensity.current
    // The status bar inset is read in pixels and converted to dp with the current density, then 56
    // dp is added, the same spacing the banner overlay uses.
    val statusBarHeight = with(density) { WindowInsets.statusBars.getTop(this).toDp() }
    val topSpacing = statusBarHeight + 56.dp

    // zIndex 1001 is one above GlobalNotificationOverlay's 1000, so when both are siblings in one
    // parent the publish card draws over the banner.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(1001f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AnimatedVisibility(
            visible = state != null,
            modifier = Modifier.padding(top = topSpacing),
            enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut(),
        ) {
            // Dismissing from the card calls hideOverlay only; this code leaves the system
            // notification in place.
            state?.let { overlay ->
                PublishNotificationCard(
                    state = overlay,
                    onDismiss = { PublishNotificationManager.hideOverlay() },
                )
            }
        }
        Spacer(modifier = Modifier.weight(1f))
    }
}

@Composable
private fun PublishNotificationCard(
    state: PublishOverlayState,
    onDismiss: () -> Unit,
) {
    // As in NotificationView, offsetY is in dp and never positive, but this card has no click
    // handler, so only dragging and the close button dismiss it.
    var offsetY by remember { mutableStateOf(0f) }
    // The scale jumps straight to 96% while the card is dragged instead of animating.
    val scale = if (offsetY == 0f) 1f else 0.96f
    // Every status other than SUCCESS and FAILED counts as in progress, so UPLOADING and
    // PUBLISHING both show the bar.
    val isWorking = state.status != PublishOverlayStatus.SUCCESS && state.status != PublishOverlayStatus.FAILED
    // The tint colors both the icon and its circle background, which is drawn at 12% alpha: green
    // for success, red for failure and the font color otherwise.
    val tint = when (state.status) {
        PublishOverlayStatus.SUCCESS -> Color(0xFF1F8B4C)
        PublishOverlayStatus.FAILED -> Color(0xFFD93025)
        else -> ThemeColor.font
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .offset(y = offsetY.dp)
            .scale(scale)
            .shadow(
                elevation = 8.dp,
                shape = RoundedCornerShape(18.dp),
                ambientColor = Color.Black.copy(alpha = 0.1f),
            )
            .border(
                width = 0.5.dp,
                color = ThemeColor.font.copy(alpha = 0.12f),
                shape = RoundedCornerShape(18.dp),
            )
            .pointerInput(Unit) {
                // Upward drags move the card; releasing past -80 dismisses it, otherwise it snaps back
                detectDragGestures(
                    onDrag = { change, dragAmount ->
                        change.consume()
                        val nextOffset = offsetY + dragAmount.y / 3f
                        offsetY = nextOffset.coerceAtMost(0f)
                    },
                    onDragEnd = {
                        if (offsetY < -80f) {
                            onDismiss()
                        } else {
                            offsetY = 0f
                        }
                    },
                )
            },
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = ThemeColor.surface.copy(alpha = 0.96f)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(tint.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The glyph comes from the status.
                Icon(
                    imageVector = state.status.icon,
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = tint,
                )
            }

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The message is kept to a single line.
                Text(
                    text = state.message,
                    color = ThemeColor.font,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                if (isWorking) {
                    // The bar is determinate: a progress of 45 becomes 0.45, and updateOverlay has
                    // already clamped the value to 0..100.
                    LinearProgressIndicator(
                        progress = { state.progress / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = ThemeColor.font,
                        trackColor = ThemeColor.font.copy(alpha = 0.10f),
                    )
                }
            }

            // The close button hides only the overlay.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.size(20.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = ThemeColor.font,
                )
            }
        }
    }
}
