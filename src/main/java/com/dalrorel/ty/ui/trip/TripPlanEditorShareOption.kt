/*
 * Pairs a share choice's kind with its display title and icon resource.
 */
package com.dalrorel.ty.ui.trip

internal data class TripPlanEditorShareOption(
    val kind: TripPlanEditorShareOptionKind,
    val title: String,
    val iconRes: Int
)
