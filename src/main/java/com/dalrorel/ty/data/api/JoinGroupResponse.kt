/*
 * Holds a Gson-parsed join-group reply whose fields default to false success and a null message
 * and approval flag.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class JoinGroupResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("needs_approval") val needsApproval: Boolean? = null
)
