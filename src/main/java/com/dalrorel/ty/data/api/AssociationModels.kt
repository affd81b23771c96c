/*
 * Extension functions that classify a post's association and map server detail models into list
 * and summary models. associationKind trusts the server's relationType first and infers a kind
 * from the post's own fields only when that lookup gives null.
 */
package com.dalrorel.ty.data.api

import com.dalrorel.ty.data.model.Post

fun Post.associationKind(): PostAssociationKind? {
    // A kind from fromServerValue wins over every field check below.
    PostAssociationKind.fromServerValue(relationType)?.let { return it }
    // Checks run in order, so a post with an activity id and products is ACTIVITY; null or zero
    // ids count as absent.
    return when {
        (activeId ?: 0L) > 0L || (aid ?: 0L) > 0L -> PostAssociationKind.ACTIVITY
        (tripPlanId ?: 0L) > 0L || !tripPlanJson.isNullOrBlank() -> PostAssociationKind.TRIP
        !prds.isNullOrEmpty() -> PostAssociationKind.PRODUCT
        !gbprds.isNullOrEmpty() -> PostAssociationKind.GROUPBUY
        else -> null
    }
}

/**
 * Owner name and avatar come from user, else ownerUser; location falls back to locationName; a
 * null uid becomes 0.
 */
fun ActiveDetailResponse.toFeedActivityItem(): ActiveListItem {
    return ActiveListItem(
        aid = active.aid,
        uid = active.uid ?: 0L,
        title = active.title,
        imgsrc = active.imgsrc,
        acvprice = active.acvprice,
        acvstat = active.acvstat,
        acvstatTxt = active.acvstatTxt,
        myJoinStat = join?.joinstat,
        acvtime = active.acvtime,
        location = active.location ?: active.locationName,
        joins = active.joins,
        limitNum = active.limitNum,
        sptime = active.sptime,
        atime = active.atime,
        uname = active.user?.uname ?: active.ownerUser?.uname,
        avatar = active.user?.avatar ?: active.ownerUser?.avatar,
        joinData = active.joinData,
        tripPlanJson = active.tripPlanJson
    )
}

fun TripPlanDetail.toTripPlanSummary(): TripPlanSummary {
    return TripPlanSummary(
        id = id,
        uid = uid ?: 0L,
        title = title,
        sourceUrl = sourceUrl,
        coverImageUrl = coverImageUrl,
        dayCount = dayCount,
        nightCount = nightCount,
        placeCount = placeCount,
        updatedAt = updatedAt,
        visibility = visibility,
        isRecommended = isRecommended,
        recommendWeight = recommendWeight,
        user = user,
        linkedActivity = linkedActivity
    )
}

/**
 * Same mapping as toTripPlanSummary under another name.
 */
fun TripPlanDetail.toPublicTripSummary(): TripPlanSummary = toTripPlanSummary()
