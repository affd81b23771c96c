/*
 * Carries the cart id string Gson reads from an add-to-cart reply.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class CartAddResponse(
    @SerializedName("cid") val cid: String
)
