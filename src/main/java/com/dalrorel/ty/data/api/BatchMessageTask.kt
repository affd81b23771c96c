package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 批量消息任务
 */
data class BatchMessageTask(
    @SerializedName("id")
    val id: Int,

    @SerializedName("uid")
    val uid: Long = 0,

    @SerializedName("title")
    val title: String? = null,

    @SerializedName("content")
    val content: String = "",

    @SerializedName("media_src")
    val mediaSrc: String? = null,

    @SerializedName("msg_type")
    val msgType: Int = 1,

    @SerializedName("distance_range")
    val distanceRange: Int = 0,

    @SerializedName("max_count")
    val maxCount: Int? = null,

    @SerializedName("batch_size")
    val batchSize: Int = 0,

    @SerializedName("batch_interval")
    val batchInterval: Int = 0,

    @SerializedName("status")
    val status: String = "",

    @SerializedName("total_count")
    val totalCount: Int = 0,

    @SerializedName("sent_count")
    val sentCount: Int = 0,

    @SerializedName("success_count")
    val successCount: Int = 0,

    @SerializedName("failed_count")
    val failedCount: Int = 0,

    @SerializedName("read_count")
    val readCount: Int? = null,

    @SerializedName("ctime")
    val ctime: Int = 0,

    @SerializedName("start_time")
    val startTime: Int? = null,

    @SerializedName("end_time")
    val endTime: Int? = null
)
