/*
 * Disposal result for a Compose DisposableEffect that clears the view model's onAuthExpired
 * callback when disposed.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.DisposableEffectResult

import com.dalrorel.ty.viewmodel.ProfileViewModel

class ClearAuthExpiredHandler(
    private val profileViewModel: ProfileViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        profileViewModel.onAuthExpired = null
    }
}
