/*
 * When the effect is disposed, passes false to the optional callback to signal that 3D interaction
 * has ended.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.runtime.DisposableEffectResult

internal class VehicleCardDisposable(
    private val on3DInteractionChanged: ((Boolean) -> Unit)?
) : DisposableEffectResult {
    override fun dispose() {
        on3DInteractionChanged?.invoke(false)
    }
}
