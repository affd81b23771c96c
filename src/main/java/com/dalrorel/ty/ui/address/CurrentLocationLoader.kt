/*
 * Runs getCurrentLocation and maps its outcome onto picker state: a location goes to the result
 * callback, and a failure stores the message and shows the error. isLocating ends false on both
 * paths.
 */
package com.dalrorel.ty.ui.address

import android.content.Context
import androidx.compose.runtime.MutableState

private class CurrentLocationLoader(
    private val context: Context,
    private val onLocationResult: (String) -> Unit,
    private val isLocating: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
    private val showError: MutableState<Boolean>
) {
    suspend fun load() {
        getCurrentLocation(
            context,
            { location ->
                onLocationResult(location)
                // Cleared after the callback, so the result is handled while still marked as
                // locating.
                isLocating.value = false
            },
            { message ->
                errorMessage.value = message
                // The message is stored before the error is shown.
                showError.value = true
                isLocating.value = false
            }
        )
    }
}
