/*
 * Request body for saving a slot, carrying one component id or a list of ids; the slot is enabled
 * by default.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class CustomContentSlotSaveRequest(
    @SerializedName("slot_key") val slotKey: String,
    @SerializedName("component_id") val componentId: Int? = null,
    @SerializedName("component_ids") val componentIds: List<Int>? = null,
    @SerializedName("is_enabled") val isEnabled: Int = 1
)
