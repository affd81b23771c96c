/*
 * Lists the four states a group invitation can take.
 */
package com.dalrorel.ty.ui.message

internal enum class GroupInvitationStatus {
    Pending, Accepted, Rejected, Expired
}
