/*
 * Fixed gives the summary card one height; TitleAdaptive lets it grow.
 */
package com.dalrorel.ty.ui.trip

internal enum class TripPlanSummaryCardHeightMode {
    Fixed,
    TitleAdaptive
}
