/*
 * Holds one Gson-decoded record: names, counts, text fields, an image string and a nested list of
 * IntegralDetailItem entries. Every property is nullable and defaults to null, so any key missing
 * from the JSON stays null. The four numeric keys are read through FlexibleIntAdapter instead of
 * Gson's default Int handling.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor that Gson can call.
 */
data class IntegralShowData(
    @field:SerializedName("fid") val fid: String? = null,
    @field:SerializedName("name") val name: String? = null,
    @field:SerializedName("cnt") @field:JsonAdapter(FlexibleIntAdapter::class) val cnt: Int? = null,
    @field:SerializedName("show") @field:JsonAdapter(FlexibleIntAdapter::class) val show: Int? = null,
    @field:SerializedName("bsrc") @field:JsonAdapter(FlexibleIntAdapter::class) val bsrc: Int? = null,
    @field:SerializedName("count") @field:JsonAdapter(FlexibleIntAdapter::class) val count: Int? = null,
    @field:SerializedName("desc") val desc: String? = null,
    @field:SerializedName("stat1") val stat1: String? = null,
    @field:SerializedName("stat2") val stat2: String? = null,
    @field:SerializedName("img") val img: String? = null,
    @field:SerializedName("dlist") val dlist: List<IntegralDetailItem>? = null,
)
