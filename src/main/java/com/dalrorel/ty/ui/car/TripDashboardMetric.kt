/*
 * Bundles three strings (a title, a value and a note) into one immutable value.
 */
package com.dalrorel.ty.ui.car

internal data class TripDashboardMetric(
    val title: String,
    val value: String,
    val note: String,
)
