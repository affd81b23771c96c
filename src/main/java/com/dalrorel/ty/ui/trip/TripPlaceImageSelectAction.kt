package com.dalrorel.ty.ui.trip

import androidx.compose.runtime.MutableIntState

/**
 * Writing through the shared state lets every gallery item change one selection without owning
 * it, and the gallery recomposes with the new selection.
 */
class TripPlaceImageSelectAction(
    private val selectedIndex: MutableIntState,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        selectedIndex.intValue = index
    }
}
