/*
 * Holds the post id read from the "pid" key, or null when it is absent.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class ReleasePostResponse(
    @SerializedName("pid") val postId: Long? = null
)
