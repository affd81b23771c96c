/*
 * Holds the reply to the join call: the success flag and message, the join id, an optional payment
 * parameter read by its own deserializer, and the chosen spec's raw fields. Unlike
 * ActiveJoinRecord, jid arrives as a String that defaults to "0". The spec_kind and snote fields
 * also accept the keys kind and note.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleBooleanAdapter
import com.dalrorel.ty.data.FlexibleDoubleAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

/** 報名活動 API 回傳 */
data class ActiveJoinResponse(
    @JsonAdapter(PaymentParamDeserializer::class)
    @SerializedName("payParam") val payParam: PaymentParam? = null,
    @JsonAdapter(FlexibleBooleanAdapter::class)
    @SerializedName("stat")
    val stat: Boolean = false,
    @JsonAdapter(FlexibleStringAdapter::class)
    @SerializedName("statTxt")
    val statTxt: String? = null,
    @JsonAdapter(FlexibleStringAdapter::class)
    @SerializedName("jid")
    val jid: String = "0",
    @JsonAdapter(FlexibleLongAdapter::class)
    @SerializedName("asid")
    val asid: Long? = null,
    @JsonAdapter(FlexibleStringAdapter::class)
    @SerializedName("sname")
    val sname: String? = null,
    @JsonAdapter(FlexibleStringAdapter::class)
    @SerializedName(value = "spec_kind", alternate = ["kind"])
    val specKindRaw: String? = null,
    @JsonAdapter(FlexibleStringAdapter::class)
    @SerializedName(value = "snote", alternate = ["note"])
    val snote: String? = null,
    @JsonAdapter(FlexibleDoubleAdapter::class)
    @SerializedName("sprice")
    val sprice: Double? = null
) {
    /**
     * Decodes through ActivitySpecCodec.displayInfo like ActiveJoinRecord, but passes null for
     * sdate and sdateText because this reply has no spec date fields.
     */
    val specKind: ActivitySpecKind?
        get() = ActivitySpecCodec.displayInfo(specKindRaw, sname.orEmpty(), snote, null, null, null, null, null).kind

    /**
     * Keeps the title part of the same decoding, recomputed on each read.
     */
    val displaySpecTitle: String
        get() = ActivitySpecCodec.displayInfo(specKindRaw, sname.orEmpty(), snote, null, null, null, null, null).title

    /**
     * Keeps the subtitle part, which may be null.
     */
    val displaySpecSubtitle: String?
        get() = ActivitySpecCodec.displayInfo(specKindRaw, sname.orEmpty(), snote, null, null, null, null, null).subtitle
}
