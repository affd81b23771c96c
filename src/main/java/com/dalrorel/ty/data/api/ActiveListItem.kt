/*
 * Gson model for one entry in an activity list. Each property binds a JSON key, several also
 * accept an alternate spelling, and all but joinData are read through a Flexible*Adapter. The
 * computed getters derive display text from the raw price and join counts. They also parse the
 * stored trip plan string again on every access, since nothing is cached.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

data class ActiveListItem(
    @SerializedName("aid")
    @JsonAdapter(FlexibleLongAdapter::class)
    val aid: Long = 0L,
    @SerializedName("uid")
    @JsonAdapter(FlexibleLongAdapter::class)
    val uid: Long? = null,
    @SerializedName("title")
    @JsonAdapter(FlexibleStringAdapter::class)
    val title: String = "",
    @SerializedName("imgsrc")
    @JsonAdapter(FlexibleStringAdapter::class)
    val imgsrc: String? = null,
    @SerializedName("acvprice")
    @JsonAdapter(FlexibleDoubleAdapter::class)
    val acvprice: Double = 0.0,
    @SerializedName(value = "acvstat", alternate = ["acv_stat"])
    @JsonAdapter(FlexibleIntAdapter::class)
    val acvstat: Int? = null,
    @SerializedName(value = "acvstatTxt", alternate = ["acvstat_txt"])
    @JsonAdapter(FlexibleStringAdapter::class)
    val acvstatTxt: String? = null,
    @SerializedName(value = "my_joinstat", alternate = ["myJoinStat"])
    @JsonAdapter(FlexibleIntAdapter::class)
    val myJoinStat: Int? = null,
    @SerializedName(value = "my_joinstat_txt", alternate = ["myJoinStatTxt"])
    @JsonAdapter(FlexibleStringAdapter::class)
    val myJoinStatTxt: String? = null,
    @SerializedName("acvtime")
    @JsonAdapter(FlexibleStringAdapter::class)
    val acvtime: String? = null,
    @SerializedName("location")
    @JsonAdapter(FlexibleStringAdapter::class)
    val location: String? = null,
    @SerializedName("joins")
    @JsonAdapter(FlexibleIntAdapter::class)
    val joins: Int = 0,
    @SerializedName("limit_num")
    @JsonAdapter(FlexibleIntAdapter::class)
    val limitNum: Int? = null,
    @SerializedName("sptime")
    @JsonAdapter(FlexibleStringAdapter::class)
    val sptime: String? = null,
    @SerializedName("atime")
    @JsonAdapter(FlexibleIntAdapter::class)
    val atime: Int? = null,
    @SerializedName("isfollow")
    @JsonAdapter(FlexibleIntAdapter::class)
    val isfollow: Int? = null,
    @SerializedName("uname")
    @JsonAdapter(FlexibleStringAdapter::class)
    val uname: String? = null,
    @SerializedName("avatar")
    @JsonAdapter(FlexibleStringAdapter::class)
    val avatar: String? = null,
    @SerializedName(value = "joinData", alternate = ["join_data"])
    val joinData: List<ActiveJoinUser> = emptyList(),
    @SerializedName(value = "trip_plan_json", alternate = ["tripPlanJson", "trip_plan"])
    @JsonAdapter(FlexibleStringAdapter::class)
    val tripPlanJson: String? = null,
) {
    /** 解析后的结构化行程 */
    val tripPlanPayload: ActivityTripPlanPayload?
        get() = ActivityTripPlanParser.parse(tripPlanJson)
    // Picks the price label from acvprice. Zero or negative counts as free, whole amounts print
    // without decimals, and any other value is rounded to two places.
    val priceText: String
        get() = when {
            acvprice <= 0 -> "免费"
            // Whole check by truncation: 30.0 becomes 30 and back to 30.0, giving "¥30". Otherwise
            // 12.5 formats as "12.50" and trims to "¥12.5". The dot trim matters when rounding
            // leaves "x.00", e.g. 3.001 gives "3.00" and then "¥3".
            acvprice == acvprice.toLong().toDouble() -> "¥${acvprice.toLong()}"
            else -> "¥${"%.2f".format(acvprice).trimEnd('0').trimEnd('.')}"
        }
    // Null when there is no positive limit and nobody has joined, so the caller has nothing to
    // show.
    val joinText: String?
        get() = when {
            // A positive limit shows progress even at zero joins, e.g. 3 joined with limit 10
            // reads "已报名 3/10".
            limitNum != null && limitNum > 0 -> "已报名 $joins/$limitNum"
            // With a null or non-positive limit, only a non-zero count is shown.
            joins > 0 -> "$joins 人已报名"
            else -> null
        }
}
