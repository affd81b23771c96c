/*
 * Holds at most one pending update prompt as Compose state. showPrompt replaces any earlier
 * prompt, clearPrompt removes it, and the UI observes pendingPrompt.
 */
package com.dalrorel.ty.utils

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

object AppUpdateCoordinator {

    private val _pendingPrompt = mutableStateOf<AppUpdatePrompt?>(null)
    val pendingPrompt: State<AppUpdatePrompt?> = _pendingPrompt

    fun showPrompt(prompt: AppUpdatePrompt) {
        _pendingPrompt.value = prompt
    }

    fun clearPrompt() {
        _pendingPrompt.value = null
    }

}
