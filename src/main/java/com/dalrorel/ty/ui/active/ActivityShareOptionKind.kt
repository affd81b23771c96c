/*
 * Enumerates the eight action kinds an ActivityShareOption can carry.
 */
package com.dalrorel.ty.ui.active

internal enum class ActivityShareOptionKind {
    SendMessage,
    MiniProgram,
    GeneratePoster,
    CopyLink,
    Wechat,
    Moments,
    Edit,
    Delete
}
