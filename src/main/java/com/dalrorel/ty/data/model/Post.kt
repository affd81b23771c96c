/*
 * Holds one post or feed card as mapped from server JSON by Gson, and derives display values from
 * it. Fields marked with @JsonAdapter are read through the named adapter classes. Fields with
 * alternate names take whichever of the listed keys appears. The computed members work only on the
 * stored fields and hold no state of their own. They pick the layout ratio, the kind of feed card
 * (wrap design, product, group-buy or activity), the association kind, a distance label, and the
 * visibility flags.
 */
package com.dalrorel.ty.data.model

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter
import com.dalrorel.ty.data.api.ActiveJoinUser
import com.dalrorel.ty.data.api.ActiveListItem
import com.dalrorel.ty.data.api.FlexibleLongAdapter
import com.dalrorel.ty.data.api.ImageItemListAdapter
import com.dalrorel.ty.data.api.PostAssociationKind

/**
 * Fields without a default, such as coverImage, authorName and authorAvatar, are declared
 * non-null. Fields that often go missing default to 0, an empty string or null.
 */
data class Post(
    @SerializedName("pid") val id: Long,
    @JsonAdapter(FlexibleStringAdapter::class) @SerializedName("content") val content: String = "",
    @SerializedName("imgsrc") val coverImage: String,
    @JsonAdapter(ImageItemListAdapter::class) @SerializedName("imgpack") val images: List<ImageInfo>? = null,
    @SerializedName("viosrc") val videoUrl: String? = null,
    @SerializedName("isvio") val isVideo: Int = 0,
    @JsonAdapter(FlexibleIntAdapter::class) @SerializedName("width") val width: Int? = null,
    @JsonAdapter(FlexibleIntAdapter::class) @SerializedName("height") val height: Int? = null,
    @SerializedName("uid") val authorId: Long,
    @SerializedName("uname") val authorName: String,
    @SerializedName("avatar") val authorAvatar: String,
    @SerializedName("likenum") val likeCount: Int = 0,
    @SerializedName("comments") val commentCount: Int = 0,
    @SerializedName("islike") val isLike: Int? = null,
    @JsonAdapter(FlexibleIntAdapter::class) @SerializedName("privacy") val privacy: Int? = null,
    @SerializedName("sharenum") val shareCount: Int = 0,
    @JsonAdapter(FlexibleLongAdapter::class) @SerializedName(value = "ctime", alternate = ["atime"]) val createTime: Long = 0,
    @SerializedName("istla") val authorIstla: Int? = null,
    @SerializedName("is_company") val authorIsCompany: Int? = null,
    @JsonAdapter(FlexibleDoubleAdapter::class) @SerializedName("distance") val distance: Double? = null,
    @JsonAdapter(FlexibleDoubleAdapter::class) @SerializedName("latitude") val latitude: Double? = null,
    @SerializedName("douyin_openid") val douyinOpenid: String? = null,
    @SerializedName("xiaohongshu_user_id") val xiaohongshuUserId: String? = null,
    @SerializedName("dy_link") val douyinLink: String? = null,
    @SerializedName("douyin_video_id") val douyinVideoId: String? = null,
    @JsonAdapter(FlexibleDoubleAdapter::class) @SerializedName("longitude") val longitude: Double? = null,
    @SerializedName("prds") val prds: List<PostProductInfo>? = null,
    @SerializedName("gbprds") val gbprds: List<PostGroupBuyProductInfo>? = null,
    @JsonAdapter(FlexibleLongAdapter::class) @SerializedName(value = "active_id", alternate = ["activity_id"]) val activeId: Long? = null,
    @JsonAdapter(FlexibleLongAdapter::class) @SerializedName("trip_plan_id") val tripPlanId: Long? = null,
    @SerializedName("relation_type") val relationType: String? = null,
    @JsonAdapter(FlexibleLongAdapter::class) @SerializedName("aid") val aid: Long? = null,
    @JsonAdapter(FlexibleIntAdapter::class) @SerializedName("acvstat") val acvstat: Int? = null,
    @SerializedName(value = "acvstatTxt", alternate = ["acvstat_txt"]) val acvstatTxt: String? = null,
    @JsonAdapter(FlexibleStringAdapter::class) @SerializedName("acvtime") val acvtime: String? = null,
    @SerializedName("location") val location: String? = null,
    @JsonAdapter(FlexibleIntAdapter::class) @SerializedName("joins") val joins: Int? = null,
    @JsonAdapter(FlexibleIntAdapter::class) @SerializedName(value = "limit_num", alternate = ["limitNum"]) val limitNum: Int? = null,
    @SerializedName(value = "joinData", alternate = ["join_data"]) val joinData: List<ActiveJoinUser>? = null,
    @SerializedName(value = "trip_plan_json", alternate = ["tripPlanJson", "trip_plan"]) val tripPlanJson: String? = null,
    @SerializedName("item_type") val itemType: String? = null,
    @JsonAdapter(FlexibleIntAdapter::class) @SerializedName("wrap_id") val wrapId: Int? = null,
    @SerializedName("model_name") val modelName: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("thumbnail_url") val thumbnailUrl: String? = null,
    @JsonAdapter(FlexibleIntAdapter::class) @SerializedName("download_count") val downloadCount: Int? = null,
    @JsonAdapter(FlexibleIntAdapter::class) @SerializedName("is_liked") val wrapIsLiked: Int? = null
) {
    // Callers get a width-to-height ratio for sizing the card. For example, width 1080 and height
    // 1920 give 0.5625.
    fun getAspectRatio(): Float {
        // Wrap designs are always laid out square, whatever width and height say.
        if (isWrapDesign) {
            return 1f
        }
        // A missing width is treated as 0, so a known height with no width yields a ratio of 0.
        val w = width ?: 0
        val h = height ?: 0
        // The h > 0 check stops division by zero. A null, zero or negative height falls back to a
        // square 1f.
        if (h > 0) return w.toFloat() / h.toFloat()
        return 1f
    }

    val isWrapDesign: Boolean get() {
        // A positive wrapId marks a wrap design even when itemType says otherwise.
        return itemType == "wrap_design" || (wrapId ?: 0) > 0
    }

    val feedProductItem: PostProductInfo? get() {
        // Only "home_product" cards expose a product, and only the first one. A null or empty prds
        // list gives null.
        return if (itemType == "home_product") prds?.firstOrNull() else null
    }

    // Works like feedProductItem, but for "home_groupbuy" cards and the gbprds list.
    val feedGroupBuyItem: PostGroupBuyProductInfo? get() {
        return if (itemType == "home_groupbuy") gbprds?.firstOrNull() else null
    }

    fun getAssociationKind(): PostAssociationKind? {
        // Trimming and lowercasing lets values like " Product " match a lowercase serverValue. A
        // null relationType becomes an empty string here.
        val normalizedRelationType = relationType?.trim()?.lowercase() ?: ""
        return when {
            // An explicit relation type is checked first and always wins over the field-based
            // inference below.
            normalizedRelationType == PostAssociationKind.PRODUCT.serverValue -> PostAssociationKind.PRODUCT
            normalizedRelationType == PostAssociationKind.GROUPBUY.serverValue -> PostAssociationKind.GROUPBUY
            normalizedRelationType == PostAssociationKind.ACTIVITY.serverValue -> PostAssociationKind.ACTIVITY
            normalizedRelationType == PostAssociationKind.TRIP.serverValue -> PostAssociationKind.TRIP
            // No recognised relation type: infer it from which association fields are present.
            (activeId ?: 0L) > 0L ||
            (aid ?: 0L) > 0L -> PostAssociationKind.ACTIVITY
            (tripPlanId ?: 0L) > 0L || !tripPlanJson.isNullOrBlank() -> PostAssociationKind.TRIP
            // Inference order sets priority. A post with both a positive aid and a non-empty prds
            // list resolves to ACTIVITY, not PRODUCT.
            !prds.isNullOrEmpty() -> PostAssociationKind.PRODUCT
            // Group-buy is inferred last, so it loses to every other kind when several are
            // present.
            !gbprds.isNullOrEmpty() -> PostAssociationKind.GROUPBUY
            else -> null
        }
    }

    // Builds an activity list entry from this post's fields, so a feed card can be shown with the
    // activity item type.
    val feedActivityItem: ActiveListItem? get() {
        // A null, zero or negative aid means there is no activity to show, so the result is null.
        val targetActivityId = aid?.takeIf { it > 0 } ?: return null
        if (itemType != "home_activity") return null
        // A blank title falls back to content. A createTime of 0 or less becomes a null atime. A
        // missing joins count becomes 0, and a null joinData becomes an empty list.
        return ActiveListItem(
            aid = targetActivityId,
            uid = authorId,
            title = title?.takeIf { it.isNotBlank() } ?: content,
            imgsrc = coverImage,
            acvstat = acvstat,
            acvstatTxt = acvstatTxt,
            acvtime = acvtime,
            location = location,
            joins = joins ?: 0,
            limitNum = limitNum,
            atime = createTime.takeIf { it > 0 }?.toInt(),
            uname = authorName,
            avatar = authorAvatar,
            joinData = joinData.orEmpty(),
            tripPlanJson = tripPlanJson
        )
    }

    // Distance is read as kilometres and formatted as a label. For example, 0.35 gives "350米",
    // 3.456 gives "3.5公里" and 12.7 gives "12公里". Values below 1 and from 10 up are truncated, not
    // rounded.
    val displayDistance: String? get() {
        return distance?.let { d ->
            when {
                d < 1.0 -> "${(d * 1000).toInt()}米"
                // String.format uses the default locale here, so the decimal separator follows the
                // device settings.
                d < 10.0 -> String.format("%.1f公里", d)
                else -> "${d.toInt()}公里"
            }
        }
    }
    // Only 1 (friends only) and 2 (private) are kept. Null or any other value, such as 3, is
    // treated as 0, meaning unrestricted.
    val privacyValue: Int
        get() = privacy?.takeIf { it == 1 || it == 2 } ?: 0
    val isFriendsOnlyPost: Boolean
        get() = privacyValue == 1
    val isPrivatePost: Boolean
        get() = privacyValue == 2
    // True for both friends-only and private posts. filterPublicPosts drops any post where this is
    // true.
    val hasRestrictedVisibility: Boolean
        get() = isFriendsOnlyPost || isPrivatePost
}

// ==================== 公开主页贴子（无需登录） ====================

/** 仅显示公开贴子（public），不显示限定显示（restricted） */
fun List<Post>.filterPublicPosts(): List<Post> = filter { !it.hasRestrictedVisibility }
