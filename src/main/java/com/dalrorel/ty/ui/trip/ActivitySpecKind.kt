/*
 * Two activity spec kinds, each with a display title string.
 */
package com.dalrorel.ty.ui.trip

internal enum class ActivitySpecKind(val title: String) {
    Ticket("票务规格"),
    Itinerary("行程规格")
}
