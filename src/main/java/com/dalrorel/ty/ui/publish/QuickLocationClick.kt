/*
 * Click callback that passes its fixed location to the selection handler.
 */
package com.dalrorel.ty.ui.publish

internal class QuickLocationClick(
    private val onLocationSelected: (QuickLocation) -> Unit,
    private val location: QuickLocation
) : () -> Unit {
    override fun invoke() {
        onLocationSelected(location)
    }
}
