/*
 * Holds the boolean result Gson reads from an order cancellation reply.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class CancelOrderResponse(
    @SerializedName("result") val result: Boolean
)
