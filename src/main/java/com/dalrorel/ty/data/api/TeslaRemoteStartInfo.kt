/*
 * Holds the remote start flags that Gson reads from JSON.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * The active flag accepts the key acitve or active, while the other two keys are matched in
 * camelCase.
 */
data class TeslaRemoteStartInfo(
    @SerializedName("acitve", alternate = ["active"]) val active: Boolean? = null,
    @SerializedName("remoteStartEnabled") val remoteStartEnabled: Boolean? = null,
    @SerializedName("remoteStartSupported") val remoteStartSupported: Boolean? = null
)
