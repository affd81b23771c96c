/*
 * Pairs two flags for a nearby team join: joined and needsApproval.
 */
package com.dalrorel.ty.viewmodel

data class NearbyTeamJoinResult(
    val joined: Boolean,
    val needsApproval: Boolean
)
