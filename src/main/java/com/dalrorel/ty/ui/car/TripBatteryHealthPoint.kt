/*
 * Pairs a date label string with a Double value; each instance is one point.
 */
package com.dalrorel.ty.ui.car

internal data class TripBatteryHealthPoint(
    val dateLabel: String,
    val value: Double,
)
