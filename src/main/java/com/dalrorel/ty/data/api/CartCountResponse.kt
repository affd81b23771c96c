/*
 * Carries the item count Gson reads from a cart count reply.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class CartCountResponse(
    @SerializedName("count") val count: Int
)
