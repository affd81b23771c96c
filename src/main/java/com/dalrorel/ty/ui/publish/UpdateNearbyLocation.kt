/*
 * Refreshes the view model's position from the device, then asks it to create a team and closes
 * the create sheet on success or shows an error.
 */
package com.dalrorel.ty.ui.publish

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.NearbyViewModel

// 获取当前位置后创建组队
suspend fun updateNearbyLocation(
    context: Context,
    nearbyViewModel: NearbyViewModel,
    title: String,
    desc: String,
    expiresIn: Int,
    showCreateTeamSheet: MutableState<Boolean>
) {
    val location = getCurrentLocation(context)
    // A null location skips the update, but team creation still proceeds.
    location?.let { 
        nearbyViewModel.updateLocation(it.latitude, it.longitude)
    }
    
    // 创建组队
    nearbyViewModel.createTeam(
        title = title,
        description = desc,
        expiresIn = expiresIn
    ) { success ->
        if (success) {
            // Runs in createTeam's callback, so the sheet closes only after success is reported.
            showCreateTeamSheet.value = false
        } else {
            NotificationManager.showError("发布失败")
        }
    }
}
