/*
 * Lists the trip plan settings screens; only the version preview carries data, the id of its
 * version.
 */
package com.dalrorel.ty.ui.trip

sealed class TripPlanSettingsDestination {
    data object Main : TripPlanSettingsDestination()
    data object VersionHistory : TripPlanSettingsDestination()
    data object MemberManagement : TripPlanSettingsDestination()
    data class VersionPreview(val versionId: Long) : TripPlanSettingsDestination()
}
