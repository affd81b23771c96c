/*
 * Suspends while animating the swipe state to anchor value 0.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.material.SwipeableState

internal suspend fun placeRowSwipeReset1(swipeState: SwipeableState<Int>) {
    swipeState.animateTo(0)
}
