/*
 * Maps a cart update reply whose only field, result, reports the outcome as a boolean.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class CartUpdateResponse(
    @SerializedName("result") val result: Boolean
)
