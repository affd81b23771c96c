/*
 * Clears the like animation flag after suspending for 800 ms.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun resetLikeAnimation(showLikeAnimation: MutableState<Boolean>) {
    delay(800)
    setShowLikeAnimation(showLikeAnimation, false)
}
