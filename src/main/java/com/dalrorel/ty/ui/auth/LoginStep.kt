/*
 * Enumerates the login screen's stages, whose ordinals follow declaration order.
 */
package com.dalrorel.ty.ui.auth

internal enum class LoginStep {
    INTRO,
    PHONE,
    CODE,
    PHONE_BINDING,
}
