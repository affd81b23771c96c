/*
 * Wraps triggerCartAnimation as a no-argument callback, holding the coroutine scope and the scale
 * flag it passes along.
 */
package com.dalrorel.ty.ui.accessories

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Triggers the cart-icon scale animation. */
internal class CartAnimationAction(
    private val scope: CoroutineScope,
    private val cartScaleAnimation: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        triggerCartAnimation(scope, cartScaleAnimation)
    }
}
