/*
 * Groups one spec name with its selectable values, read by Gson from JSON.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class GroupBuySpec(
    @SerializedName("spec_name") val specName: String,
    @SerializedName("spec_values") val specValues: List<GroupBuySpecValue> = emptyList()
)
