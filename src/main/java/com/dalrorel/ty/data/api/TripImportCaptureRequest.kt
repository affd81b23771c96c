package com.dalrorel.ty.data.api

/** 行程导入来源抓取请求 */
data class TripImportCaptureRequest(
    val source_url: String
)
