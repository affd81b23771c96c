/*
 * Holds one Gson-parsed joined team with its title, coordinates, notify radius and optional member
 * list. FlexibleIntAdapter reads every Int field here, including atime and mtime, while the join
 * request reads its ids and time as Long.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * Latitude and longitude stay strings, so callers must convert them before any numeric use.
 * Members is nullable, so an absent list stays distinct from an empty one.
 */
data class JoinedTeam(
    @SerializedName("id") @JsonAdapter(FlexibleIntAdapter::class) val id: Int,
    @SerializedName("uid") @JsonAdapter(FlexibleIntAdapter::class) val uid: Int,
    @SerializedName("title") val title: String,
    @SerializedName("description") val description: String? = null,
    @SerializedName("uname") val uname: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("latitude") val latitude: String? = null,
    @SerializedName("longitude") val longitude: String? = null,
    @SerializedName("notify_radius") @JsonAdapter(FlexibleIntAdapter::class) val notifyRadius: Int? = null,
    @SerializedName("members") val members: List<TeamMember>? = null,
    @SerializedName("atime") @JsonAdapter(FlexibleIntAdapter::class) val atime: Int,
    @SerializedName("mtime") @JsonAdapter(FlexibleIntAdapter::class) val mtime: Int,
    @SerializedName("status") val status: String? = null,
    @SerializedName("is_vip") @JsonAdapter(FlexibleIntAdapter::class) val isVip: Int? = null,
    @SerializedName("istla") @JsonAdapter(FlexibleIntAdapter::class) val istla: Int? = null,
    @SerializedName("is_company") @JsonAdapter(FlexibleIntAdapter::class) val isCompany: Int? = null
)
