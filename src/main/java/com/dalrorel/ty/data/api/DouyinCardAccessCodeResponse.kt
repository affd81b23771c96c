/*
 * Gson reads access_code and open_id into nullable strings, and a field missing from the JSON
 * stays null.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class DouyinCardAccessCodeResponse(
    @SerializedName("access_code")
    val accessCode: String? = null,
    @SerializedName("open_id")
    val openId: String? = null
)
