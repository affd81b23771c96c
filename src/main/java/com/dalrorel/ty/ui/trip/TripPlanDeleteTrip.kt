/*
 * Runs a suspending delete callback between busy-flag updates, then closes the confirmation dialog
 * whatever the outcome.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.runtime.MutableState

internal suspend fun deleteTrip(
    isDeletingTrip: MutableState<Boolean>,
    onDeleteTrip: suspend () -> Boolean,
    showDeleteConfirm: MutableState<Boolean>,
) {
    isDeletingTrip.value = true
    val result = runCatching { onDeleteTrip() }
    // A thrown exception counts as not deleted.
    val deleted = result.getOrDefault(false)
    isDeletingTrip.value = false
    showDeleteConfirm.value = false
    if (deleted) return
}
