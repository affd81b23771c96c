/*
 * Models one activity spec entry decoded by Gson, with each field read through a lenient adapter,
 * and derives display values from it. displayInfo merges each primary field with its s-prefixed
 * fallback and passes them to ActivitySpecCodec. The resolved kind, meta and limits come from that
 * result, and the status texts build on those limits, the join count and expiry. Derived
 * properties are not cached, so displayInfo is recomputed each time any of them is read.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleBooleanAdapter
import com.dalrorel.ty.data.FlexibleDoubleAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter
import java.util.Locale

data class ActiveSpecItem(
    @SerializedName("asid") @JsonAdapter(FlexibleLongAdapter::class) val asid: Long = 0,
    @SerializedName("name") @JsonAdapter(FlexibleStringAdapter::class) val name: String = "",
    @SerializedName("kind") @JsonAdapter(FlexibleStringAdapter::class) val kind: String? = null,
    @SerializedName("note") @JsonAdapter(FlexibleStringAdapter::class) val note: String? = null,
    @SerializedName("date") @JsonAdapter(FlexibleIntAdapter::class) val date: Int? = null,
    @SerializedName("date_text") @JsonAdapter(FlexibleStringAdapter::class) val dateText: String? = null,
    @SerializedName("limit_num") @JsonAdapter(FlexibleIntAdapter::class) val limitNum: Int? = null,
    @SerializedName("min_join_count") @JsonAdapter(FlexibleIntAdapter::class) val minJoinCount: Int? = null,
    @SerializedName("limit_num_p") @JsonAdapter(FlexibleIntAdapter::class) val perUserLimit: Int? = null,
    @SerializedName("joins") @JsonAdapter(FlexibleIntAdapter::class) val joins: Int = 0,
    @SerializedName("remain") @JsonAdapter(FlexibleIntAdapter::class) val remain: Int? = null,
    @SerializedName("price") @JsonAdapter(FlexibleDoubleAdapter::class) val price: Double = 0.0,
    @SerializedName("is_available") @JsonAdapter(FlexibleBooleanAdapter::class) val isAvailable: Boolean = true,
    @SerializedName("unavailable_reason") @JsonAdapter(FlexibleStringAdapter::class) val unavailableReason: String? = null,
    @SerializedName("sname") @JsonAdapter(FlexibleStringAdapter::class) val sname: String? = null,
    @SerializedName("sdate") @JsonAdapter(FlexibleIntAdapter::class) val sdate: Int? = null,
    @SerializedName("sprice") @JsonAdapter(FlexibleDoubleAdapter::class) val sprice: Double? = null,
    @SerializedName("spec_kind") @JsonAdapter(FlexibleStringAdapter::class) val specKind: String? = null,
    @SerializedName("snote") @JsonAdapter(FlexibleStringAdapter::class) val snote: String? = null
) {
    // A non-null primary field wins over its s-prefixed counterpart; a blank name falls back to
    // sname, or to an empty string if sname is null.
    val displayInfo: ActivitySpecDisplayInfo
        get() = ActivitySpecCodec.displayInfo(
            rawKind = kind ?: specKind,
            rawName = name.ifBlank { sname.orEmpty() },
            rawNote = note ?: snote,
            date = date ?: sdate,
            dateText = dateText,
            limitNum = limitNum,
            minJoinCount = minJoinCount,
            perUserLimit = perUserLimit
        )

    val specKindResolved: ActivitySpecKind
        get() = displayInfo.kind

    val specMeta: ActivitySpecMeta
        get() = displayInfo.meta

    val minJoinCountResolved: Int
        get() = specMeta.minJoinCount.let { declared ->
            val realTotal = limitNum ?: 0
            // Caps the declared minimum at limitNum when that is positive, e.g. declared 10 with
            // limitNum 6 gives 6; a zero or null limitNum keeps the declared value.
            if (realTotal > 0) minOf(declared, realTotal) else declared
        }

    val totalLimitResolved: Int?
        get() = if (specMeta.totalLimit > 0) specMeta.totalLimit else limitNum?.takeIf { it > 0 }

    val perUserLimitResolved: Int?
        get() = specMeta.perUserLimit.takeIf { it > 0 }

    val remainingSlotsResolved: Int?
        get() {
            val total = totalLimitResolved
            return when {
                // With a known total, the server's remain takes precedence over total minus joins,
                // and both are clamped at zero, e.g. total 5, joins 7, remain null gives 0.
                total != null -> maxOf(0, remain ?: (total - joins))
                remain != null -> maxOf(0, remain)
                else -> null
            }
        }

    val isExpired: Boolean
        get() {
            val sd = date ?: sdate ?: 0
            if (sd > 0) {
                // A positive date is compared as Unix seconds with the current time and alone
                // decides expiry, ignoring unavailableReason.
                return sd < System.currentTimeMillis() / 1000
            }
            // Without a positive date, expiry is inferred from expired, closed or ended keywords
            // in unavailableReason.
            val reason = unavailableReason?.lowercase(Locale.getDefault()).orEmpty()
            return reason.contains("过期") || reason.contains("截止") || reason.contains("结束")
        }

    val effectiveIsAvailable: Boolean
        get() = isAvailable && !isExpired

    val joinedCountSummaryText: String
        get() {
            val total = totalLimitResolved
            return if (total != null) "已报名 $joins/$total" else "已报名 $joins"
        }

    val formationStatusText: String
        get() {
            if (isExpired) return "已截止"
            val minJoin = minJoinCountResolved
            // A positive minimum decides status by join count alone, even when isAvailable is
            // false, e.g. minimum 3 with 3 joins gives the formed label.
            if (minJoin > 0) return if (joins >= minJoin) "已成行" else "报名中..."
            if (effectiveIsAvailable) return "报名中..."
            // Falls back to the trimmed server reason, or to the default unavailable label when it
            // is null or blank.
            return unavailableReason?.trim().orEmpty().ifEmpty { "暂不可报" }
        }

    val formationSummaryText: String
        get() {
            val total = totalLimitResolved
            val stats = if (total != null) "$joins/$total" else "$joins"
            val status = formationStatusText
            // Only the four fixed labels get the stats suffix, and only when a total exists, e.g.
            // "已成行（4/6）"; a custom reason is returned bare.
            return when (status) {
                "已截止", "已成行", "报名中...", "暂不可报" -> if (total != null) "$status（$stats）" else status
                else -> status
            }
        }
}
