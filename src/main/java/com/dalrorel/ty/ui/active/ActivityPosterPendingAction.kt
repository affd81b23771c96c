package com.dalrorel.ty.ui.active

/**
 * Records which share target runs after the poster is ready.
 */
private enum class ActivityPosterPendingAction {
    Wechat,
    Moments,
    SaveOnly
}
