/*
 * Enumerates three poster actions. Their ordinals follow declaration order: Wechat, Moments,
 * SaveOnly.
 */
package com.dalrorel.ty.ui.trip

internal enum class PosterAction {
    Wechat,
    Moments,
    SaveOnly,
}
