/*
 * Review tabs; recognizeScreenshot selects Places after a recognition that reports no error.
 */
package com.dalrorel.ty.ui.trip

internal enum class TripImportReviewTab {
    Places,
    Itinerary
}
