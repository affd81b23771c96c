/*
 * Gson model for one attribute value; JSON key apvalue fills avalue.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class AttributeValue(
    val apid: Int,
    @SerializedName("apvalue") val avalue: String,
    val has: Boolean? = true,
    val img: String? = null,
    val imgsrc: String? = null
)
