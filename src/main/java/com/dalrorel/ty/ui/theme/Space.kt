package com.dalrorel.ty.ui.theme

/**
 * Spacing steps in dp, used as `Space.md.dp`.
 */
object Space {
    const val xs = 4
    const val md = 12
}
