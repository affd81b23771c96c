/*
 * Keeps at most one in-app banner in a Compose state and draws it as a card that slides down below
 * the status bar. The show helpers build a NotificationItem with a type and a default duration of
 * 3, 4 or 5 seconds and pass it to showNotification. That call replaces the current banner and,
 * when the duration is positive, starts a timer that hides the banner by its id.
 * GlobalNotificationOverlay reads currentNotification during composition, so every replace or hide
 * recomposes it. It renders NotificationView, whose swipe, tap and close button all call
 * hideNotification with that item's id.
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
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
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

/**
 * 关闭按钮图标
 */
@Composable
fun NotificationCloseIcon() {
    // A 12 dp close glyph in the secondary font color, the same tint the banner's own close button
    // uses.
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "关闭",
        modifier = Modifier.size(12.dp),
        tint = ThemeColor.fontSecondary
    )
}

/**
 * One holder for the whole process: only its own methods write the mutable state, and
 * currentNotification exposes that state read-only.
 */
object NotificationManager {
    private val _currentNotification: MutableState<NotificationItem?> = mutableStateOf<NotificationItem?>(null)
    val currentNotification: State<NotificationItem?> = _currentNotification

    fun showSuccess(title: String, message: String? = null, duration: Long = 3000) {
        showNotification(
            NotificationItem(
                type = NotificationType.SUCCESS,
                title = title,
                message = message,
                duration = duration
            )
        )
    }

    fun showWarning(title: String, message: String? = null, duration: Long = 4000) {
        showNotification(
            NotificationItem(
                type = NotificationType.WARNING,
                title = title,
                message = message,
                duration = duration
            )
        )
    }

    fun showError(title: String, message: String? = null, duration: Long = 5000) {
        showNotification(
            NotificationItem(
                type = NotificationType.ERROR,
                title = title,
                message = message,
                duration = duration
            )
        )
    }

    /**
     * With duration 0, showNotification starts no timer, so the banner stays until
     * hideNotification is called with the returned id or with no id.
     */
    fun showLoading(title: String, message: String? = null): String {
        val notification = NotificationItem(
            type = NotificationType.LOADING,
            title = title,
            message = message,
            duration = 0,
            showProgress = true
        )
        showNotification(notification)
        return notification.id
    }

    /**
     * Uses the SUCCESS look; the tap callback runs when the card is clicked, just before the
     * banner is dismissed.
     */
    fun showMessageNotification(
        title: String,
        message: String,
        duration: Long = 3000,
        onTap: () -> Unit
    ) {
        showNotification(
            NotificationItem(
                type = NotificationType.SUCCESS,
                title = title,
                message = message,
                duration = duration,
                onTap = onTap
            )
        )
    }

    /**
     * With an id, the banner is cleared only if it is still the one showing under that id; a null
     * id clears whatever is showing. Example: A is shown for 3000 ms and B replaces it at 1000 ms.
     * At 3000 ms A's timer calls in with A's id, the ids differ, and B stays.
     */
    fun hideNotification(id: String? = null) {
        if (id != null && _currentNotification.value?.id != id) return
        _currentNotification.value = null
    }

    private fun showNotification(notification: NotificationItem) {
        _currentNotification.value = notification

        // Each timed banner gets its own coroutine on the main dispatcher. Older timers are not
        // cancelled when a new banner arrives, and the id check in hideNotification is what keeps
        // them from clearing it.
        if (notification.duration > 0) {
            CoroutineScope(Dispatchers.Main).launch {
                delay(notification.duration)
                hideNotification(notification.id)
            }
        }
    }
}

@Composable
fun NotificationView(
    notification: NotificationItem,
    onDismiss: () -> Unit,
) {
    // offsetY is in dp, because it is applied as offsetY.dp, and the drag handler keeps it at zero
    // or below, so the card only moves upward.
    var offsetY by remember { mutableStateOf(0f) }

    // The card shrinks to 95% while it is moved and animates back to full size once offsetY
    // returns to zero.
    val scale by animateFloatAsState(
        targetValue = if (offsetY == 0f) 1f else 0.95f,
        label = "scale"
    )

    // Rotation Animation
    val infiniteTransition = rememberInfiniteTransition(label = "loading")
    // The transition runs all the time, making one full turn per 1000 ms, but its angle is applied
    // to the icon only for LOADING banners.
    val rotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "rotation"
    )

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .offset(y = offsetY.dp)
            .scale(scale)
            .shadow(
                elevation = 8.dp,
                shape = RoundedCornerShape(18.dp),
                ambientColor = Color.Black.copy(alpha = 0.1f)
            )
            .border(
                width = 0.5.dp,
                color = ThemeColor.font.copy(alpha = 0.12f),
                shape = RoundedCornerShape(18.dp)
            )
            .pointerInput(Unit) {
                // Each drag step is divided by 3 before it is added, so the card trails the
                // finger. An upward drag of 300 px moves it to -100, past the -80 threshold, and
                // releasing it then dismisses the banner.
                detectDragGestures(
                    onDragEnd = {
                        if (offsetY < -80f) {
                            onDismiss()
                        } else {
                            // Released short of the threshold, the card jumps back to its resting
                            // place and its scale animates back to 1.
                            offsetY = 0f
                        }
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        val newOffset = offsetY + (dragAmount.y / 3)
                        offsetY = newOffset.coerceAtMost(0f)
                    }
                )
            }
            .clickable {
                // The optional callback runs before the dismiss, so the banner is still set in the
                // state while the callback runs.
                notification.onTap?.invoke()
                onDismiss()
            },
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = ThemeColor.surface.copy(alpha = 0.95f)
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Icon Background
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(
                        color = when (notification.type) {
                            // Success and loading share a neutral background, and warning and
                            // error share red, so only the icon tells the two in each pair apart;
                            // the when lists all four types with no else.
                            NotificationType.SUCCESS, NotificationType.LOADING -> ThemeColor.font.copy(alpha = 0.12f)
                            NotificationType.WARNING, NotificationType.ERROR -> Color.Red.copy(alpha = 0.12f)
                        },
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The glyph comes from the notification's type, and only LOADING uses the rotation
                // angle.
                Icon(
                    imageVector = notification.type.icon,
                    contentDescription = null,
                    modifier = Modifier
                        .size(16.dp)
                        .rotate(if (notification.type == NotificationType.LOADING) rotation else 0f),
                    tint = when (notification.type) {
                        NotificationType.SUCCESS, NotificationType.LOADING -> ThemeColor.font
                        NotificationType.WARNING, NotificationType.ERROR -> Color.Red
                    }
                )
            }

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = notification.title,
                    color = ThemeColor.font,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The message line appears only when it is non-null and non-empty, and it is
                // capped at two lines.
                notification.message?.let { msg ->
                    if (msg.isNotEmpty()) {
                        Text(
                            text = msg,
                            color = ThemeColor.fontSecondary,
                            fontSize = 13.sp,
                            maxLines = 2
                        )
                    }
                }
                if (notification.showProgress) {
                    // No progress value is passed, so the bar is indeterminate; showLoading is the
                    // only helper here that sets showProgress.
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                        color = ThemeColor.font
                    )
                }
            }

            // The close button dismisses the banner without running onTap.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.size(20.dp)
            ) {
                Icon(Icons.Outlined.Close, null, tint = ThemeColor.fontSecondary)
            }
        }
    }
}

@Composable
fun GlobalNotificationOverlay() {
    // Reading .value here subscribes this composable to the state, so show and hide calls
    // recompose the overlay.
    val currentNotification = NotificationManager.currentNotification.value

    // The banner is placed 56 dp below the top status bar inset.
    val statusBarHeight = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()

    // zIndex only orders this column against siblings in the same parent; it is 1000 here and 1001
    // for the publish overlay.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(1000f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AnimatedVisibility(
            visible = currentNotification != null,
            enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut(),
            modifier = Modifier.padding(top = statusBarHeight + 56.dp)
        ) {
            // onDismiss hides by this banner's own id, so a dismiss that comes after a newer
            // banner has replaced it leaves the newer one showing.
            currentNotification?.let { notification ->
                NotificationView(
                    notification = notification,
                    onDismiss = { NotificationManager.hideNotification(notification.id) }
                )
            }
        }
        // The spacer takes the remaining height, which keeps the banner at the top of the
        // full-screen column.
        Spacer(modifier = Modifier.weight(1f))
    }
}
