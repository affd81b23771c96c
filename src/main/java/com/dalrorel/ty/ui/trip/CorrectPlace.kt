/*
 * Applies a user-chosen place correction together with the selected category, keeping the saving
 * flag raised while it runs and reporting the result through NotificationManager; the sheet is
 * closed and navigation goes back only after the correction succeeds.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.LocationPOI
import com.dalrorel.ty.utils.NotificationManager

/**
 * 执行纠正
 */
internal suspend fun correctPlace(
    isSaving: MutableState<Boolean>,
    onApplyCorrection: suspend (LocationPOI, String?) -> Unit,
    selected: LocationPOI,
    onBack: () -> Unit,
    selectedCategory: MutableState<String>,
    isShowingAddressConfirmationSheet: MutableState<Boolean>
) {
    isSaving.value = true
    // If onApplyCorrection throws, the remaining steps are skipped, so no success message is
    // shown, the address confirmation sheet stays open and onBack is not called.
    runCatching {
        onApplyCorrection(selected, selectedCategory.value)
        NotificationManager.showSuccess("地点已纠正")
        isShowingAddressConfirmationSheet.value = false
        onBack()
    }.onFailure { throwable ->
        NotificationManager.showError(
            title = "纠正失败",
            message = throwable.message ?: "请稍后重试"
        )
    }
    // Reached after success and failure alike, because runCatching keeps the exception from
    // propagating.
    isSaving.value = false
}
