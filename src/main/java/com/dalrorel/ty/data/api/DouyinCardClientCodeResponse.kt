/*
 * Gson maps client_code into a nullable string that stays null if absent.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class DouyinCardClientCodeResponse(
    @SerializedName("client_code")
    val clientCode: String? = null
)
