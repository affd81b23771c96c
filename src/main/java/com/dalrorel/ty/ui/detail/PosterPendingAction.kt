/*
 * Names three poster actions that can be pending: two share targets or saving only.
 */
package com.dalrorel.ty.ui.detail

internal enum class PosterPendingAction { Wechat, Moments, SaveOnly }
