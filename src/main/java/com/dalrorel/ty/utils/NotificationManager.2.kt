package com.dalrorel.ty.utils

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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

    fun hideNotification(id: String? = null) {
        if (id != null && _currentNotification.value?.id != id) return
        _currentNotification.value = null
    }

    private fun showNotification(notification: NotificationItem) {
        _currentNotification.value = notification

        if (notification.duration > 0) {
            CoroutineScope(Dispatchers.Main).launch {
                delay(notification.duration)
                hideNotification(notification.id)
            }
        }
    }
}
