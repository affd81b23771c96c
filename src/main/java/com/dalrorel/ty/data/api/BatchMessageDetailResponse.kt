/*
 * Wraps the JSON reply for one batch task: the task itself, its per-receiver BatchMessageDetail
 * rows, and a total count.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class BatchMessageDetailResponse(
    @SerializedName("task")
    val task: BatchMessageTask? = null,

    @SerializedName("details")
    val details: List<BatchMessageDetail> = emptyList(),

    @SerializedName("total")
    val total: Int = 0
)
