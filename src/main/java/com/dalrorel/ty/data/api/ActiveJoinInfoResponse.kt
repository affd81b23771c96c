/*
 * Holds one activity-join record read from a JSON response by Gson, along with the activity spec
 * that was chosen. Each field is parsed through one of the Flexible adapters, so a value may
 * arrive in more than one JSON form. Refund fields and spec fields sit next to the join and pay
 * fields in one flat object. The three computed properties at the end pass the spec fields to
 * ActivitySpecCodec.displayInfo and each returns one part of its result.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

/**
 * Every constructor parameter has a default, so Kotlin generates a no-argument constructor. Gson
 * can then keep these defaults when a key is absent: jid stays "0" and the other fields stay null.
 * The spec_kind and snote fields also accept the alternate keys "kind" and "note".
 */
data class ActiveJoinInfoResponse(
    @SerializedName("aid") @JsonAdapter(FlexibleLongAdapter::class) val aid: Long? = null,

    @SerializedName("uid") @JsonAdapter(FlexibleLongAdapter::class) val uid: Long? = null,

    @SerializedName("jid") @JsonAdapter(FlexibleStringAdapter::class) val jid: String = "0",

    @SerializedName("joinstat") @JsonAdapter(FlexibleIntAdapter::class) val joinstat: Int? = null,

    @SerializedName("joinstatTxt") @JsonAdapter(FlexibleStringAdapter::class) val joinstatTxt: String? = null,

    @SerializedName("atime") @JsonAdapter(FlexibleIntAdapter::class) val atime: Int? = null,

    @SerializedName("mtime") @JsonAdapter(FlexibleIntAdapter::class) val mtime: Int? = null,

    @SerializedName("otype") @JsonAdapter(FlexibleIntAdapter::class) val otype: Int? = null,

    @SerializedName("qty") @JsonAdapter(FlexibleIntAdapter::class) val qty: Int? = null,

    @SerializedName("payamt") @JsonAdapter(FlexibleDoubleAdapter::class) val payamt: Double? = null,

    @SerializedName("integral") @JsonAdapter(FlexibleIntAdapter::class) val integral: Int? = null,

    @SerializedName("paystat") @JsonAdapter(FlexibleIntAdapter::class) val paystat: Int? = null,

    @SerializedName("refund_stat") @JsonAdapter(FlexibleIntAdapter::class) val refundStat: Int? = null,

    @SerializedName("refund_amount") @JsonAdapter(FlexibleDoubleAdapter::class) val refundAmount: Double? = null,

    @SerializedName("refund_integral") @JsonAdapter(FlexibleIntAdapter::class) val refundIntegral: Int? = null,

    @SerializedName("refund_deadline") @JsonAdapter(FlexibleIntAdapter::class) val refundDeadline: Int? = null,

    @SerializedName("refund_apply_time") @JsonAdapter(FlexibleIntAdapter::class) val refundApplyTime: Int? = null,

    @SerializedName("refund_complete_time") @JsonAdapter(FlexibleIntAdapter::class) val refundCompleteTime: Int? = null,

    @SerializedName("refund_fail_reason") @JsonAdapter(FlexibleStringAdapter::class) val refundFailReason: String? = null,

    // ——— 活动规格字段 ———
    @SerializedName("asid") @JsonAdapter(FlexibleLongAdapter::class) val asid: Long? = null,
    @SerializedName("sname") @JsonAdapter(FlexibleStringAdapter::class) val sname: String? = null,
    @SerializedName("spec_kind", alternate = ["kind"]) @JsonAdapter(FlexibleStringAdapter::class)
    val specKindRaw: String? = null,
    @SerializedName("snote", alternate = ["note"]) @JsonAdapter(FlexibleStringAdapter::class)
    val snote: String? = null,
    @SerializedName("sdate") @JsonAdapter(FlexibleIntAdapter::class) val sdate: Int? = null,
    @SerializedName("sdate_text") @JsonAdapter(FlexibleStringAdapter::class) val sdateText: String? = null,
    @SerializedName("sprice") @JsonAdapter(FlexibleDoubleAdapter::class) val sprice: Double? = null
) {
    // Each read calls displayInfo again rather than caching the result. A null sname is passed as
    // an empty string, and the last three arguments are always null here. Since every field is a
    // val, all three getters work from the same inputs.
    val specKind: ActivitySpecKind
        get() = ActivitySpecCodec.displayInfo(specKindRaw, sname.orEmpty(), snote, sdate, sdateText, null, null, null).kind

    // Takes the title from the same displayInfo call that specKind makes.
    val displaySpecTitle: String
        get() = ActivitySpecCodec.displayInfo(specKindRaw, sname.orEmpty(), snote, sdate, sdateText, null, null, null).title

    // Takes the subtitle from that same call. A change to the arguments in one getter should be
    // made in all three so they stay in step.
    val displaySpecSubtitle: String
        get() = ActivitySpecCodec.displayInfo(specKindRaw, sname.orEmpty(), snote, sdate, sdateText, null, null, null).subtitle
}
