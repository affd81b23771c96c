/*
 * Pairs an optional model file name with a wrap color for rendering a vehicle in 3D.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.ui.graphics.Color

data class Vehicle3DRenderConfig(
    val modelFile: String?,
    val wrapColor: Color
)
