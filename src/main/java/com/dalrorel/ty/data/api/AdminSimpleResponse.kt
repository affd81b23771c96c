/*
 * Result of an admin call; success reads false when the body omits it.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class AdminSimpleResponse(
    @SerializedName("success") val success: Boolean = false
)
