/*
 * Holds a group-buy payment reply parsed by Gson; param is read through PaymentParamDeserializer
 * rather than default mapping and may be null.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class GroupBuyPaymentResponse(
    @SerializedName("gokey") val gokey: String,
    @JsonAdapter(PaymentParamDeserializer::class)
    @SerializedName("param") val param: PaymentParam?
)
