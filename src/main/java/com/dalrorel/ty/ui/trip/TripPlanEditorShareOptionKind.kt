/*
 * Identifies which share or collaboration action a share option triggers.
 */
package com.dalrorel.ty.ui.trip

internal enum class TripPlanEditorShareOptionKind {
    CoEdit,
    FindBuddy,
    MiniProgram,
    CopyLink,
    Wechat,
    Moments
}
