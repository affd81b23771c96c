package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 发起接龙响应 */
data class CreateSolitaireResponse(
    @SerializedName("success") val success: Boolean? = null,
    @SerializedName("solitaire_id") val solitaireId: Int = 0,
    @SerializedName("message") val message: String? = null
)
