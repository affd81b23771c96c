/*
 * Gson-parsed group-buy payment status, pairing an integer status code with its gokey.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class GroupBuyPaymentStatusResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("gokey") val gokey: String
)
