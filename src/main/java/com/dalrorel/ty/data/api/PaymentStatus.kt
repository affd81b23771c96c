/*
 * Carries the integer payment status read from the "status" JSON key.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class PaymentStatus(
    @SerializedName("status")
    val status: Int
)
