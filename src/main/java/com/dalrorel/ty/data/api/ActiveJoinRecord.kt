/*
 * Models one join record as Gson reads it from the API, mapping each JSON key through
 * @SerializedName and a per-type JsonAdapter. The three spec getters pass the same raw spec fields
 * into ActivitySpecCodec.displayInfo and each keeps one part of the result. That way the kind,
 * title and subtitle always come from the same decoding of the same inputs.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

/** 活動我參加的報名記錄 */
data class ActiveJoinRecord(
    @JsonAdapter(FlexibleLongAdapter::class)
    @SerializedName("jid")
    val jid: Long = 0,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("joinstat")
    val joinstat: Int? = null,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("qty")
    val qty: Int? = null,
    @JsonAdapter(FlexibleLongAdapter::class)
    @SerializedName("asid")
    val asid: Long? = null,
    @JsonAdapter(FlexibleStringAdapter::class)
    @SerializedName("sname")
    val sname: String? = null,
    @SerializedName("spec_kind")
    @JsonAdapter(FlexibleStringAdapter::class)
    val specKindRaw: String? = null,
    @JsonAdapter(FlexibleStringAdapter::class)
    @SerializedName("snote")
    val snote: String? = null,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("sdate")
    val sdate: Int? = null,
    @JsonAdapter(FlexibleStringAdapter::class)
    @SerializedName("sdate_text")
    val sdateText: String? = null,
    @JsonAdapter(FlexibleDoubleAdapter::class)
    @SerializedName("sprice")
    val sprice: Double? = null
) {
    /**
     * This is recomputed on every access. A null sname is passed as an empty string, and the last
     * three arguments are always null for a record.
     */
    val specKind: ActivitySpecKind?
        get() = ActivitySpecCodec.displayInfo(specKindRaw, sname.orEmpty(), snote, sdate, sdateText, null, null, null).kind

    /**
     * Makes the same call as specKind and keeps the title part.
     */
    val displaySpecTitle: String
        get() = ActivitySpecCodec.displayInfo(specKindRaw, sname.orEmpty(), snote, sdate, sdateText, null, null, null).title

    /**
     * Makes the same call again and keeps the subtitle part, which may be null.
     */
    val displaySpecSubtitle: String?
        get() = ActivitySpecCodec.displayInfo(specKindRaw, sname.orEmpty(), snote, sdate, sdateText, null, null, null).subtitle
}
