package com.dalrorel.ty.ui.trip

import kotlin.jvm.internal.Ref

/**
 * Writing through the shared IntRef lets every gallery item change one selection without owning
 * state.
 */
class TripPlaceImageSelectAction(
    private val selectedIndex: Ref.IntRef,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        selectedIndex.element = index
    }
}
