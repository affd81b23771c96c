/*
 * Enumerates five trip invitation states, from Pending through Failed.
 */
package com.dalrorel.ty.ui.message

internal enum class TripInviteStatus {
    Pending,
    Joined,
    Full,
    Expired,
    Failed
}
