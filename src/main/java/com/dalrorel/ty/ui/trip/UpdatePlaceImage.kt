/*
 * Replaces a trip place's image with a chosen photo by calling onApplyAmapImage, then updates the
 * shown image URL and posts a success notice inside the sheet, while a failure is reported through
 * the global NotificationManager instead.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.TripPlanPlaceItem
import com.dalrorel.ty.utils.NotificationItem
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.utils.NotificationType

/**
 * 更新地点图片
 */
internal suspend fun updatePlaceImage(
    isSaving: MutableState<Boolean>,
    onApplyAmapImage: suspend (String) -> Unit,
    photo: String,
    place: TripPlanPlaceItem,
    currentImageUrl: MutableState<String>,
    sheetNotification: MutableState<NotificationItem?>
) {
    isSaving.value = true
    runCatching {
        onApplyAmapImage(photo)
        // Updated only after onApplyAmapImage returns, so on failure the displayed image keeps its
        // previous URL.
        currentImageUrl.value = photo
        // Success is shown in the sheet's own notification state, not through NotificationManager;
        // a place name that is blank or only whitespace, such as "  ", falls back to the generic
        // message.
        sheetNotification.value = NotificationItem(
            type = NotificationType.SUCCESS,
            title = "已从高德更新",
            message = place.name.ifBlank { "地点图片已更新" },
            duration = 3_000L
        )
    }.onFailure { throwable ->
        NotificationManager.showError(
            title = "图片更新失败",
            message = throwable.message ?: "请稍后重试"
        )
    }
    // Cleared on every path, since runCatching does not rethrow the failure.
    isSaving.value = false
}
