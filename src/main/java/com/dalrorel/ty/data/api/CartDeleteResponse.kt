/*
 * Holds the boolean result Gson reads from a cart delete reply.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class CartDeleteResponse(
    @SerializedName("result") val result: Boolean
)
