/*
 * Holds a trip-plan invite parsed from JSON by Gson. The raw nullable numbers are kept, and
 * computed getters clamp them to usable values. The lenient int adapter reads each numeric field.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter
import kotlin.math.max

data class TripPlanInvitePayload(
    @SerializedName("token") val token: String = "",
    @SerializedName("invite_url") val inviteUrlRaw: String = "",
    @SerializedName("expires_at") @JsonAdapter(FlexibleIntAdapter::class) val expiresAtRaw: Int? = null,
    @SerializedName("max_members") @JsonAdapter(FlexibleIntAdapter::class) val maxMembersRaw: Int? = null,
    @SerializedName("member_count") @JsonAdapter(FlexibleIntAdapter::class) val memberCountRaw: Int? = null,
    @SerializedName("members_preview") val membersPreview: List<TripPlanCollaborator> = emptyList(),
    @SerializedName("plan") val plan: TripPlanInvitePlanCard = TripPlanInvitePlanCard(),
    @SerializedName("status") val status: String? = null
) {
    /**
     * A blank invite_url falls back to a link built from the token, and the result is empty when
     * both are blank.
     */
    val inviteUrl: String get() = inviteUrlRaw.ifBlank {
        if (token.isBlank()) "" else "https://app.example/journey/collab/$token"
    }
    /**
     * A missing or negative expiry becomes 0.
     */
    val expiresAt: Int get() = max(0, expiresAtRaw ?: 0)
    /**
     * A missing limit defaults to 10, and anything below 1 is raised to 1, so 0 gives 1.
     */
    val maxMembers: Int get() = max(1, maxMembersRaw ?: 10)
    val memberCount: Int get() = max(0, memberCountRaw ?: 0)
}
