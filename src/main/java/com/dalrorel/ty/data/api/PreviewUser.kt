/*
 * Describes a user preview that Gson fills from JSON keys uid, uname, avatar and distance.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class PreviewUser(
    @SerializedName("uid") val uid: Long,
    @SerializedName("uname") val uname: String,
    @SerializedName("avatar") val avatar: String,
    @SerializedName("distance") val distance: Int
)
