package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 群二维码响应
 */
data class GroupQRCodeResponse(
    @SerializedName("qr_content")
    val qrContent: String,
    @SerializedName("requires_approval")
    val requiresApproval: Boolean
)
