/*
 * Holds a single follow result flag, which defaults to false.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class FollowResponse(
    @SerializedName("result") val result: Boolean = false
)
