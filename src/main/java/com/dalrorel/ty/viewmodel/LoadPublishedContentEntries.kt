/*
 * Loads four published-content entries concurrently and waits for all of them. It then seeds
 * per-user stored state for the trip, trip-request and activity kinds from their latest ids. It
 * returns the items together with a map of latest ids keyed by item type.
 */
package com.dalrorel.ty.viewmodel

import com.dalrorel.ty.data.PublishedContentEntryKind
import com.dalrorel.ty.data.PublishedContentEntryStateStore
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun MessageViewModel.loadPublishedContentEntries(
    userId: Long
): MessageViewModel.PublishedContentEntriesResult = coroutineScope {
    // One timestamp is taken per load, and only the activity loader receives it.
    val cacheBust = System.currentTimeMillis().toString()
    val systemNotificationDeferred = async { loadSystemNotificationPublishedContentEntry() }
    val tripDeferred = async { loadTripPublishedContentEntry(userId) }
    val activityDeferred = async { loadActivityPublishedContentEntry(userId, cacheBust) }
    val vehicleAlertDeferred = async { loadVehicleAlertPublishedContentEntry() }

    // Awaiting in sequence does not serialize the work. Under coroutineScope, a failure in any
    // loader cancels the others and is rethrown here.
    val systemNotificationSnapshot = systemNotificationDeferred.await()
    val tripSnapshot = tripDeferred.await()
    val activitySnapshot = activityDeferred.await()
    val vehicleAlertSnapshot = vehicleAlertDeferred.await()

    // Seeding runs only after every snapshot has arrived. The trip snapshot feeds two kinds, while
    // system notification and vehicle alert are never seeded.
    PublishedContentEntryStateStore.seedIfNeeded(
        kind = PublishedContentEntryKind.TRIP,
        userId = userId,
        latestId = tripSnapshot.latestPublishedId
    )
    PublishedContentEntryStateStore.seedIfNeeded(
        kind = PublishedContentEntryKind.TRIP_REQUEST,
        userId = userId,
        latestId = tripSnapshot.latestRequestId
    )
    PublishedContentEntryStateStore.seedIfNeeded(
        kind = PublishedContentEntryKind.ACTIVITY,
        userId = userId,
        latestId = activitySnapshot.latestPublishedId
    )

    // Items keep the same order as the launches. Two map keys are literal strings rather than a
    // kind's itemType.
    MessageViewModel.PublishedContentEntriesResult(
        items = listOf(
            systemNotificationSnapshot.item,
            tripSnapshot.item,
            activitySnapshot.item,
            vehicleAlertSnapshot.item
        ),
        latestIds = mapOf(
            "system_notification" to systemNotificationSnapshot.latestPublishedId,
            PublishedContentEntryKind.TRIP.itemType to tripSnapshot.latestPublishedId,
            PublishedContentEntryKind.TRIP_REQUEST.itemType to tripSnapshot.latestRequestId,
            PublishedContentEntryKind.ACTIVITY.itemType to activitySnapshot.latestPublishedId,
            "vehicle_alert_entry" to vehicleAlertSnapshot.latestPublishedId
        )
    )
}
