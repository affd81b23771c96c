/*
 * Holds what a post is linked to and derives the server-facing fields from it. kind picks one
 * association, and activeId, tripPlanId, relationType and summaryText all follow from it,
 * recomputed from the held values on every read.
 */
package com.dalrorel.ty.ui.publish

import com.dalrorel.ty.data.api.ActiveListItem
import com.dalrorel.ty.data.api.PostAssociationKind
import com.dalrorel.ty.data.api.TripPlanSummary

data class AssociationSelectionSnapshot(
    val products: List<LinkedProduct> = emptyList(),
    val groupBuys: List<LinkedGroupBuy> = emptyList(),
    val activity: ActiveListItem? = null,
    val tripPlan: TripPlanSummary? = null
) {
    /**
     * Activity beats trip, trip beats products, products beat group buys; if several are set only
     * the first in that order counts, and null means nothing is linked.
     */
    val kind: PostAssociationKind?
        get() = when {
            activity != null -> PostAssociationKind.ACTIVITY
            tripPlan != null -> PostAssociationKind.TRIP
            products.isNotEmpty() -> PostAssociationKind.PRODUCT
            groupBuys.isNotEmpty() -> PostAssociationKind.GROUPBUY
            else -> null
        }

    /**
     * Returns 0 when no activity is set; tripPlanId below uses the same fallback.
     */
    val activeId: Long
        get() = activity?.aid ?: 0L

    val tripPlanId: Long
        get() = tripPlan?.id ?: 0L

    /**
     * Empty string when kind is null.
     */
    val relationType: String
        get() = kind?.serverValue.orEmpty()

    fun summaryText(): String {
        return when (kind) {
            PostAssociationKind.ACTIVITY -> activity?.title?.trim()?.takeIf { it.isNotBlank() }.orEmpty()
            PostAssociationKind.TRIP -> {
                val title = tripPlan?.title?.trim()?.takeIf { !it.isNullOrBlank() }.orEmpty()
                val duration = buildTripDurationText(tripPlan)
                when {
                    title.isBlank() -> duration
                    duration.isBlank() -> title
                    else -> "$title · $duration"
                }
            }
            // For three products whose first is named A this yields "A 等3件商品"; a blank first name
            // blanks the whole summary even if later products are named.
            PostAssociationKind.PRODUCT -> {
                val first = products.firstOrNull()?.name?.trim().orEmpty()
                if (first.isBlank()) {
                    ""
                } else if (products.size > 1) {
                    "$first 等${products.size}件商品"
                } else {
                    first
                }
            }
            PostAssociationKind.GROUPBUY -> {
                val first = groupBuys.firstOrNull()?.name?.trim().orEmpty()
                if (first.isBlank()) {
                    ""
                } else if (groupBuys.size > 1) {
                    "$first 等${groupBuys.size}件"
                } else {
                    first
                }
            }
            null -> ""
        }
    }
}
