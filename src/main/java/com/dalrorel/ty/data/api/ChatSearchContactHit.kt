/*
 * Gson model of one contact hit from a chat search, with custom adapters on its ID and boolean
 * fields and a derived key for telling hits apart in lists.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleBooleanAdapter

data class ChatSearchContactHit(
    @JsonAdapter(FlexibleLongAdapter::class)
    @SerializedName("user_id") val userId: Long = 0L,
    @SerializedName("name") val name: String = "",
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("intro") val intro: String? = null,
    @JsonAdapter(FlexibleBooleanAdapter::class)
    @SerializedName("is_tesla_owner") val isTeslaOwner: Boolean? = false,
    @JsonAdapter(FlexibleBooleanAdapter::class)
    @SerializedName("is_mutual_follow") val isMutualFollow: Boolean? = false
) {
    /**
     * Built only from userId, so 42 gives "contact_42"; every hit whose userId is 0 shares
     * "contact_0".
     */
    val stableId: String get() = "contact_$userId"
}
