/*
 * Two-value style choice for trip plan summary cards.
 */
package com.dalrorel.ty.ui.trip

internal enum class TripPlanSummaryCardStyle {
    Full,
    CompactAssociation
}
