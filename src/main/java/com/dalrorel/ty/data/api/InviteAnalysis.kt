/*
 * Wraps the top_inviters array; a missing key leaves an empty list.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class InviteAnalysis(
    @field:SerializedName("top_inviters") val topInviters: List<BehaviorTopInviter> = emptyList(),
)
