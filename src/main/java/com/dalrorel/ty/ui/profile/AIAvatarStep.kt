/*
 * Lists two steps in declaration order: USERNAME has ordinal 0 and AVATAR has ordinal 1.
 */
package com.dalrorel.ty.ui.profile

internal enum class AIAvatarStep {
    USERNAME,
    AVATAR
}
