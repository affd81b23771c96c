/*
 * Acts as a click handler: it turns the chosen point of interest into a PublishLocation, storing a
 * null address as an empty string, passes it to the selection callback and then closes.
 */
package com.dalrorel.ty.ui.publish

import com.dalrorel.ty.data.api.LocationPOI
import com.dalrorel.ty.data.api.PublishLocation

internal class PublishLocationSelectAction(
    private val onLocationSelected: (PublishLocation) -> Unit,
    private val location: LocationPOI,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onLocationSelected(
            PublishLocation(
                name = location.name,
                address = location.address ?: "",
                latitude = location.latitude,
                longitude = location.longitude
            )
        )
        // Dismisses only after the selection has been handed back.
        onDismiss()
    }
}
