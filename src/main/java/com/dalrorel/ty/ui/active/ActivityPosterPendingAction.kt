/*
 * Lists the follow-up actions for a poster: Wechat, Moments, or save only.
 */
package com.dalrorel.ty.ui.active

internal enum class ActivityPosterPendingAction {
    Wechat,
    Moments,
    SaveOnly
}
