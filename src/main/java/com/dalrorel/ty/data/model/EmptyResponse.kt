package com.dalrorel.ty.data.model

/**
 * 无数据字段的响应体（ApiResponse<EmptyResponse>），调用方只看状态和消息
 */
class EmptyResponse
