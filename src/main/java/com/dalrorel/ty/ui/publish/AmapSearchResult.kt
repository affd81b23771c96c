/*
 * Pairs a list of LocationPOI items with a flag telling whether more exist.
 */
package com.dalrorel.ty.ui.publish

import com.dalrorel.ty.data.api.LocationPOI

internal data class AmapSearchResult(
    val items: List<LocationPOI>,
    val hasMore: Boolean
)
