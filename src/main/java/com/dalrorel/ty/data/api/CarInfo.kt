/*
 * Gson model of a car's brand, model, series and year; each stays null when its key is absent.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class CarInfo(
    @SerializedName("brand") val brand: String? = null,
    @SerializedName("model") val model: String? = null,
    @SerializedName("series") val series: String? = null,
    @SerializedName("year") val year: String? = null,
)
