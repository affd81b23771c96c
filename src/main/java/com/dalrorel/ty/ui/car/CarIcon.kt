package com.dalrorel.ty.ui.car

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * An icon used by the Car UI — either an `SF Symbols` glyph (bundled as SVG) or a Material
 * vector.
 */
sealed class CarIcon {
    /** An SF Symbol, rasterised from `assets/sf/<name>.svg`. */
    data class Sf(val symbol: String) : CarIcon()
    /** A Material vector icon. */
    data class Vector(val imageVector: ImageVector) : CarIcon()
}
