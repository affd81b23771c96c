/*
 * Bundles a title string and a value string into one immutable pair.
 */
package com.dalrorel.ty.ui.car

internal data class TripHighlightMetric(
    val title: String,
    val value: String,
)
