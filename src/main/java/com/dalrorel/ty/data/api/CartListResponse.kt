/*
 * Wraps a cart list reply: CartItem lists under prds and acv_prds, plus a balance that defaults to
 * 0.0 when constructed in code.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class CartListResponse(
    @SerializedName("prds") val prds: List<CartItem>? = null,
    @SerializedName("acv_prds") val acvPrds: List<CartItem>? = null,
    @SerializedName("balance") val balance: Double = 0.0
)
