package com.dalrorel.ty.data.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.dalrorel.ty.utils.MediaUrlHelper
import kotlin.math.max

/**
 * Immutable form data for publishing a trip activity. toRequestParameters flattens it into string
 * request fields, and withActivityGroupTeamId returns a copy with a tag added to subtxt2.
 */
data class TripActivityPublishPayload(
    val title: String,
    val imgsrc: String,
    val imgpack: List<String>,
    val content: List<String>,
    val location: String,
    val locationName: String,
    val locationAddress: String,
    val latitude: Double,
    val longitude: Double,
    val subtxt: String,
    val subtxt1: String,
    val subtxt2: String,
    val leaderId: Long = 0L,
    val acvprice: Double,
    val joinDepositAmount: Double,
    val limitNum: Int,
    val limitNumP: Int,
    val joinLimitType: String,
    val joinLimitModels: String,
    val limitCar: String,
    val acvstat: Int,
    val sptime: Int,
    val stime: Int,
    val etime: Int,
    val tripPlanId: Long,
    val tripPlanJson: String,
    val detailModules: List<ActiveDetailModule> = emptyList(),
    val specs: List<Map<String, Any?>> = emptyList()
) {
    companion object {
        private val gson: Gson = GsonBuilder()
            .disableHtmlEscaping()
            .create()

        // Returns an empty string instead of "[]" when no non-blank values remain.
        private fun encodeJsonArray(values: List<String>): String {
            // Each value is trimmed, blanks are dropped and duplicates are removed, keeping the
            // first occurrence; for example [" a", "a", " "] becomes ["a"], while ["", " "]
            // becomes "[]" and so "".
            return gson.toJson(values.map { item -> item.trim() }.filter { item -> item.isNotBlank() }.distinct())
                .takeIf { encoded -> encoded != "[]" }
                .orEmpty()
        }

        private fun encodeJsonObjectArray(values: List<Map<String, Any?>>): String {
            // Unlike encodeJsonArray, this does no filtering, so an empty list is sent as "[]"
            // rather than an empty string.
            return gson.toJson(values)
        }
    }

    /**
     * Repeating the call with the same teamId is a no-op because of the contains check, but a
     * different teamId appends a second tag.
     */
    fun withActivityGroupTeamId(teamId: Long): TripActivityPublishPayload {
        val tag = "[activity_group_team_id:$teamId]"
        return copy(
            subtxt2 = if (subtxt2.contains(tag)) {
                subtxt2
            } else {
                // Trimming before joining avoids trailing whitespace before the newline; for
                // example "note " with teamId 5 gives "note\n[activity_group_team_id:5]", and a
                // blank subtxt2 gives only the tag.
                listOf(subtxt2.trim(), tag)
                    .filter { it.isNotBlank() }
                    .joinToString("\n")
            }
        )
    }

    /**
     * The linked map keeps keys in insertion order. Negative counts, times and leaderId are
     * clamped to 0 (limitNum -3 sends "0"), and Doubles use Kotlin toString, so 12.0 sends "12.0".
     */
    fun toRequestParameters(): Map<String, String> {
        val result = linkedMapOf(
            "title" to title,
            "imgsrc" to imgsrc,
            "location" to location,
            "subtxt" to subtxt,
            "subtxt1" to subtxt1,
            "subtxt2" to subtxt2,
            "acvprice" to acvprice.toString(),
            "join_deposit_amount" to joinDepositAmount.toString(),
            "limit_num" to max(0, limitNum).toString(),
            "limit_num_p" to max(0, limitNumP).toString(),
            "join_limit_type" to joinLimitType,
            "join_limit_models" to joinLimitModels,
            "limit_car" to limitCar,
            "acvstat" to acvstat.toString(),
            "sptime" to max(0, sptime).toString(),
            "stime" to max(0, stime).toString(),
            "etime" to max(0, etime).toString(),
            "latitude" to latitude.toString(),
            "longitude" to longitude.toString(),
            "trip_plan_json" to tripPlanJson,
            "detail_modules" to encodeJsonObjectArray(
                detailModules.map { module ->
                    linkedMapOf<String, Any?>(
                        "id" to module.id,
                        "type" to module.type
                    ).apply {
                        // Non-custom modules send only id and type, while custom modules also
                        // carry their normalized content and display settings.
                        if (module.isCustom) {
                            put("title", module.normalizedTitle)
                            put("text", module.normalizedText)
                            put("images", module.normalizedImages)
                            put("display_type", module.resolvedDisplayType)
                            module.resolvedTargetType?.let { put("target_type", it) }
                            // A null, zero or negative targetId leaves the key out entirely.
                            module.targetId?.takeIf { it > 0 }?.let { put("target_id", it) }
                            if (module.normalizedTargetTitle.isNotBlank()) {
                                put("target_title", module.normalizedTargetTitle)
                            }
                            if (module.normalizedTargetSubtitle.isNotBlank()) {
                                put("target_subtitle", module.normalizedTargetSubtitle)
                            }
                            if (module.normalizedTargetImage.isNotBlank()) {
                                // The image value passes through MediaUrlHelper.toRelativeUrl
                                // before it is sent.
                                put("target_image", MediaUrlHelper.toRelativeUrl(module.normalizedTargetImage))
                            }
                        }
                    }
                }
            ),
            "leader_id" to max(0L, leaderId).toString(),
            "imgpack" to encodeJsonArray(imgpack),
            "content" to encodeJsonArray(content),
            "specs" to encodeJsonObjectArray(specs)
        )

        // Optional keys are added only when they hold a value, so they are absent from the map
        // otherwise and come after the fixed keys in order.
        if (tripPlanId > 0L) {
            result["trip_plan_id"] = tripPlanId.toString()
        }
        if (locationName.isNotBlank()) {
            result["location_name"] = locationName
        }
        if (locationAddress.isNotBlank()) {
            result["location_address"] = locationAddress
            // The same address is sent under two keys.
            result["address"] = locationAddress
        }
        return result
    }
}
