/*
 * Holds one fetchBatch result: the items, the source page to resume from, and whether more remain.
 */
package com.dalrorel.ty.ui.active

import com.dalrorel.ty.data.api.ActiveListItem

internal data class PublishedActivityBatch(
    val items: List<ActiveListItem>,
    val nextSourcePage: Int,
    val hasMore: Boolean
)
