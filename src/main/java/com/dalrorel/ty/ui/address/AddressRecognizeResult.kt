package com.dalrorel.ty.ui.address

/** 收货人「智能识别填充」的解析结果（只读） */
data class AddressRecognizeResult(
        val name: String = "",
        val phone: String = "",
        val region: String = "",
        val detail: String = ""
)
