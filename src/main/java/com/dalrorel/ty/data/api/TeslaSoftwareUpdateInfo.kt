/*
 * Gson-bound software update status, with version text and download and install percentages; every
 * field is nullable.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class TeslaSoftwareUpdateInfo(
    @SerializedName("status") val status: String? = null,
    @SerializedName("version") val version: String? = null,
    @SerializedName("downloadPerc") val downloadPerc: Int? = null,
    @SerializedName("installPerc") val installPerc: Int? = null,
)
