/*
 * Holds one group-buy product as Gson maps it from JSON, with each property bound to its JSON key
 * through SerializedName, so Kotlin names such as merchantLatitude can differ from keys such as
 * latitude. The three price-related fields go through FlexibleDoubleAdapter, and the two image
 * lists go through ImageItemListAdapter, in place of Gson's default conversion. Specs, stocks,
 * merchant, notices, items and car models are each decoded into their own types as nullable
 * fields.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter

/**
 * Only gpid, mid and gname lack defaults; every other field is nullable or defaults to zero.
 * Renaming a property leaves decoding unchanged while its SerializedName string stays, but editing
 * that string changes which JSON key is read.
 */
data class GroupBuyProduct(
    @SerializedName("gpid") val gpid: Int,
    @SerializedName("mid") val mid: Int,
    @SerializedName("gname") val gname: String,
    @SerializedName("imgsrc") val imgsrc: String? = null,
    @SerializedName("imgpack") @JsonAdapter(ImageItemListAdapter::class) val imgpack: List<ImageItem>? = null,
    @SerializedName("content") @JsonAdapter(ImageItemListAdapter::class) val content: List<ImageItem>? = null,
    @SerializedName("original_price") @JsonAdapter(FlexibleDoubleAdapter::class) val originalPrice: Double = 0.0,
    @SerializedName("group_price") @JsonAdapter(FlexibleDoubleAdapter::class) val groupPrice: Double = 0.0,
    @SerializedName("discount_rate") @JsonAdapter(FlexibleDoubleAdapter::class) val discountRate: Double = 0.0,
    @SerializedName("limit_count") val limitCount: Int = 0,
    @SerializedName("valid_days") val validDays: Int = 0,
    @SerializedName("usage_notice") val usageNotice: String? = null,
    @SerializedName("category") val category: String? = null,
    @SerializedName("prdstat") val prdstat: Int? = null,
    @SerializedName("ishot") val ishot: Int? = null,
    @SerializedName("sort") val sort: Int = 0,
    @SerializedName("sales_count") val salesCount: Int = 0,
    @SerializedName("atime") val atime: Long = 0,
    @SerializedName("mtime") val mtime: Long = 0,
    @SerializedName("mname") val mname: String? = null,
    @SerializedName("rating") val rating: Double? = null,
    @SerializedName("review_count") val reviewCount: Int? = null,
    @SerializedName("distance") val distance: Double? = null,
    @SerializedName("address") val address: String? = null,
    @SerializedName("latitude") val merchantLatitude: Double? = null,
    @SerializedName("longitude") val merchantLongitude: Double? = null,
    @SerializedName("specs") val specs: List<GroupBuySpec>? = null,
    @SerializedName("stocks") val stocks: List<GroupBuyStock>? = null,
    @SerializedName("merchant") val merchant: GroupBuyMerchant? = null,
    @SerializedName("notices") val notices: List<GroupBuyNotice>? = null,
    @SerializedName("items") val items: List<GroupBuyItem>? = null,
    @SerializedName("carModels") val carModels: List<GroupBuyCarModel>? = null,
    @SerializedName("carModelCount") val carModelCount: Int? = null
)
