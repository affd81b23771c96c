/*
 * Renders one row of a lazy location list by taking the LocationPOI at the given index and showing
 * it as a PublishLocationRow whose click runs a PublishLocationSelectAction built from the two
 * callbacks.
 */
package com.dalrorel.ty.ui.publish

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dalrorel.ty.data.api.LocationPOI
import com.dalrorel.ty.data.api.PublishLocation

internal class PublishLocationItemContent(
    private val items: List<LocationPOI>,
    private val onLocationSelected: (PublishLocation) -> Unit,
    private val onDismiss: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val location = items[index]
        // Keyed on both callbacks and the location, so recompositions reuse the same action until
        // one of them changes.
        val onClick = remember(onLocationSelected, location, onDismiss) {
            PublishLocationSelectAction(
                onLocationSelected = onLocationSelected,
                location = location,
                onDismiss = onDismiss
            )
        }
        PublishLocationRow(
            location = location,
            onClick = onClick
        )
    }
}
