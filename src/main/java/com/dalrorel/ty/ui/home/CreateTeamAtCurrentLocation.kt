/*
 * Publishes a team from the device's current position, then hides the creation sheet on success or
 * shows an error notification on failure.
 */
package com.dalrorel.ty.ui.home

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.ui.publish.getCurrentLocation
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.NearbyViewModel

internal suspend fun createTeamAtCurrentLocation(
    context: Context,
    nearbyViewModel: NearbyViewModel,
    title: String,
    desc: String,
    expiresIn: Int,
    showCreateTeamSheetState: MutableState<Boolean>
) {
    val location = getCurrentLocation(context)
    // If no location is available, the view model keeps whatever coordinates it already had.
    if (location != null) {
        nearbyViewModel.updateLocation(location.latitude, location.longitude)
    }
    // Called after the location update, so any new coordinates are already in the view model.
    nearbyViewModel.createTeam(title, desc, expiresIn = expiresIn) { success ->
        if (success) {
            setCreateTeamSheetVisible(showCreateTeamSheetState, false)
        } else {
            NotificationManager.showError("发布失败")
        }
    }
}
