/*
 * Gson model for an upload token and a domain, with the domain read from the "domian" JSON key.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class QiniuToken(
    @SerializedName("token") val token: String,
    @SerializedName("domian") val domain: String
)
