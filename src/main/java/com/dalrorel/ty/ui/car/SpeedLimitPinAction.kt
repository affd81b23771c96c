package com.dalrorel.ty.ui.car

/**
 * The two requests a speed limit pin can make.
 */
private enum class SpeedLimitPinAction {
    Activate,
    Deactivate
}
