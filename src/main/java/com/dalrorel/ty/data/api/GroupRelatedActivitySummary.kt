/*
 * Holds one activity linked to a group, read from JSON by Gson with lenient adapters on its
 * numeric fields, and builds the price and sign-up text shown in the UI from acvprice, joins and
 * limitNum. Missing fields fall back to the defaults, so both text helpers always have a value to
 * work with.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter

/** 小队关联活动摘要 */
data class GroupRelatedActivitySummary(
    @JsonAdapter(FlexibleLongAdapter::class) @SerializedName("aid") val aid: Long = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("imgsrc") val imgsrc: String? = null,
    @SerializedName("acvstat_txt") val acvstatTxt: String? = null,
    @SerializedName("acvtime") val acvtime: String? = null,
    @SerializedName("location") val location: String? = null,
    @JsonAdapter(FlexibleIntAdapter::class) @SerializedName("joins") val joins: Int = 0,
    @JsonAdapter(FlexibleIntAdapter::class) @SerializedName("limit_num") val limitNum: Int? = null,
    @JsonAdapter(FlexibleDoubleAdapter::class) @SerializedName("acvprice") val acvprice: Double = 0.0
) {
    /** 方便 UI 显示价格：0 显示「免费」，否则 ¥xx */
    fun getPriceText(): String = when {
        // Zero or negative prices both give the free label, so a negative acvprice never shows as
        // a negative amount.
        acvprice <= 0.0 -> "免费"
        // Whole prices drop the decimals: 25.0 gives ¥25, while 25.5 goes to the next branch and
        // gives ¥25.50.
        acvprice % 1.0 == 0.0 -> "¥${acvprice.toInt()}"
        else -> "¥${"%.2f".format(acvprice)}"
    }

    /** 已报名 2/20 这种文案 */
    fun getJoinText(): String? {
        // A zero or negative count gives null, so there is no sign-up text rather than a zero
        // count.
        if (joins <= 0) return null
        // A null or non-positive limitNum means there is no cap to show: joins 2 with limit 20
        // gives the 2/20 form, and with no limit it gives the count-only form.
        return if ((limitNum ?: 0) > 0) "已报名 $joins/$limitNum" else "$joins 人已报名"
    }
}
