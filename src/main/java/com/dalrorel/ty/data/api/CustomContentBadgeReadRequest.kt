/*
 * Bundles slot key, component id and item id into a JSON request body via Gson.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class CustomContentBadgeReadRequest(
    @SerializedName("slot_key") val slotKey: String,
    @SerializedName("component_id") val componentId: Int,
    @SerializedName("item_id") val itemId: String,
)
