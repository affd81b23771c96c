/*
 * Enumerates whether a speed-limit pin is to be activated or deactivated.
 */
package com.dalrorel.ty.ui.car

internal enum class SpeedLimitPinAction {
    Activate,
    Deactivate
}
