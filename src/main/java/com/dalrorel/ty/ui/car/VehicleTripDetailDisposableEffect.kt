/*
 * Disposal result that clears the view model's selected trip detail when the effect leaves
 * composition.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.runtime.DisposableEffectResult

import com.dalrorel.ty.viewmodel.CarViewModel

internal class VehicleTripDetailDisposableEffect(
    private val viewModel: CarViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.clearSelectedTripDetail()
    }
}
