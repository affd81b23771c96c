/*
 * Loads the vehicle owners for the map's visible region through a single job that can be
 * cancelled. While the camera moves, the map calls suspendRenderedUsersForCameraMotion, which
 * drops the pending load and raises the suspended flag. Once the camera settles,
 * displayUsersInRegion replaces the user list and lowers the flag.
 */
package com.dalrorel.ty.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.model.VehicleMapUser
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The user layer of the vehicle map: the vehicle owners shown in the visible region. While the camera moves the
 * rendered users are suspended (their pending load is dropped); a settled camera loads the users of its region.
 */
class VehicleMapUserViewModel : ViewModel() {
    private val apiService = DalrorelApplication.apiService
    private val logTag = "VehicleMapUserVM"

    private val _users = MutableStateFlow<List<VehicleMapUser>>(emptyList())
    val users: StateFlow<List<VehicleMapUser>> = _users.asStateFlow()

    private val _isRenderingSuspended = MutableStateFlow(false)
    val isRenderingSuspended: StateFlow<Boolean> = _isRenderingSuspended.asStateFlow()

    /**
     * At most one load is alive at a time; each new call cancels the one before it.
     */
    private var loadJob: Job? = null

    fun suspendRenderedUsersForCameraMotion() {
        loadJob?.cancel()
        _isRenderingSuspended.value = true
    }

    /** A failed load keeps the users shown before. */
    fun displayUsersInRegion(region: VehicleMapRegion) {
        // Cancelling first means a slow response for an earlier region cannot overwrite the users
        // of this region.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                val response = apiService.getVehicleMapUserDisplay(
                    latitude = region.latitude,
                    longitude = region.longitude,
                    latSpan = region.latSpan,
                    lonSpan = region.lonSpan,
                    limit = USER_LIMIT
                )
                if (response.isSuccess && response.data != null) {
                    // The list is replaced whole, and at most USER_LIMIT users are asked for.
                    _users.value = response.data.users
                } else {
                    Log.e(logTag, "displayUsersInRegion failed code=${response.code} msg=${response.message}")
                }
            } catch (e: Exception) {
                Log.e(logTag, "displayUsersInRegion error: ${e.message}")
            } finally {
                // Placed in finally, so the flag is lowered after success and failure alike.
                _isRenderingSuspended.value = false
            }
        }
    }

    private companion object {
        const val USER_LIMIT = 50
    }
}
