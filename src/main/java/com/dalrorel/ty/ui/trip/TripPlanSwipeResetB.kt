/*
 * Same steps as tripPlanSwipeResetA: suspends while the swipe state animates to anchor 0.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.material.SwipeableState

private suspend fun tripPlanSwipeResetB(swipeState: SwipeableState<Int>) {
    swipeState.animateTo(0)
}
