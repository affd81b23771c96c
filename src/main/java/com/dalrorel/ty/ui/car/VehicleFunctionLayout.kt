/*
 * Picks stacked or side-by-side icon and title for function tiles.
 */
package com.dalrorel.ty.ui.car

enum class VehicleFunctionLayout {
    Vertical,
    Horizontal
}
