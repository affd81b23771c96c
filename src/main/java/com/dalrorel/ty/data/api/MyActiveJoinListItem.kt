/*
 * Maps one entry of the user's activity list from JSON through Gson, with every scalar field read
 * by a Flexible adapter into its declared Kotlin type. The spec kind and note also accept the
 * alternate keys "kind" and "note". activityId takes the aid of the nested active object first,
 * then the entry's own aid, and falls back to 0. The three spec properties all send the same raw
 * spec fields to ActivitySpecCodec.displayInfo and each keeps one part of the result.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

/** 用户的活动列表元素 */
data class MyActiveJoinListItem(
    @SerializedName("jid") @JsonAdapter(FlexibleLongAdapter::class) val jid: Long = 0L,
    @SerializedName("aid") @JsonAdapter(FlexibleLongAdapter::class) val aid: Long? = null,
    @SerializedName("joinstat") @JsonAdapter(FlexibleIntAdapter::class) val joinstat: Int? = null,
    @SerializedName("joinstatTxt") @JsonAdapter(FlexibleStringAdapter::class) val joinstatTxt: String? = null,
    @SerializedName("qty") @JsonAdapter(FlexibleIntAdapter::class) val qty: Int? = null,
    @SerializedName("paystat") @JsonAdapter(FlexibleIntAdapter::class) val paystat: Int? = null,
    @SerializedName("atime") @JsonAdapter(FlexibleIntAdapter::class) val atime: Int? = null,
    @SerializedName("mtime") @JsonAdapter(FlexibleIntAdapter::class) val mtime: Int? = null,
    @SerializedName("asid") @JsonAdapter(FlexibleLongAdapter::class) val asid: Long? = null,
    @SerializedName("sname") @JsonAdapter(FlexibleStringAdapter::class) val sname: String? = null,
    // spec_kind：兼容 spec_kind / kind 两种键名
    @SerializedName(value = "spec_kind", alternate = ["kind"])
    @JsonAdapter(FlexibleStringAdapter::class)
    val specKindRaw: String? = null,
    @SerializedName(value = "snote", alternate = ["note"]) @JsonAdapter(FlexibleStringAdapter::class) val snote: String? = null,
    @SerializedName("sdate") @JsonAdapter(FlexibleIntAdapter::class) val sdate: Int? = null,
    @SerializedName("sdate_text") @JsonAdapter(FlexibleStringAdapter::class) val sdateText: String? = null,
    @SerializedName("sprice") @JsonAdapter(FlexibleDoubleAdapter::class) val sprice: Double? = null,
    @SerializedName("active") val active: MyActiveJoinActiveItem? = null,
) {
    // 优先取内嵌 active 的 aid，其次取自身 aid
    val activityId: Long
        get() = active?.aid ?: aid ?: 0L

    // A null sname is passed as an empty string, and the last three arguments are always null.
    // Nothing is cached, so displayInfo runs again on every read.
    val specKind: ActivitySpecKind
        get() = ActivitySpecCodec.displayInfo(
            specKindRaw, sname ?: "", snote,
            sdate,
            sdateText,
            null, null, null
        ).kind

    // This uses the same arguments as specKind, so the title matches the kind. If one call's
    // arguments change without the others, the three properties could disagree.
    val displaySpecTitle: String
        get() = ActivitySpecCodec.displayInfo(
            specKindRaw, sname ?: "", snote,
            sdate,
            sdateText,
            null, null, null
        ).title

    // Reading kind, title and subtitle together calls displayInfo three times on identical input.
    val displaySpecSubtitle: String
        get() = ActivitySpecCodec.displayInfo(
            specKindRaw, sname ?: "", snote,
            sdate,
            sdateText,
            null, null, null
        ).subtitle
}
