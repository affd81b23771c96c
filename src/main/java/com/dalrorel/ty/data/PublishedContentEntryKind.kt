/*
 * Names the three kinds of published entries, each with the itemType string used in storage keys.
 */
package com.dalrorel.ty.data

enum class PublishedContentEntryKind(val itemType: String) {
    TRIP("trip_entry"),
    ACTIVITY("activity_entry"),
    TRIP_REQUEST("trip_request_entry")
}
