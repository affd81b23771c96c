/*
 * Gson model for one entry of a notification's aites lists.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class NotificationAiteInfo(
    @SerializedName("uname") val uname: String
)
