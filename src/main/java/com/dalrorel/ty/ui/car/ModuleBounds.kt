/*
 * Holds top and bottom values; center returns their midpoint, e.g. 10 and 30 give 20.
 */
package com.dalrorel.ty.ui.car

internal data class ModuleBounds(
    val top: Float,
    val bottom: Float
) {
    val center: Float
        get() = (top + bottom) / 2f
}
