/*
 * Collects one user's activity entries by paging through the shared active list, skipping ids
 * already seen, until at least targetCount new entries are gathered, a page comes back empty or
 * short, or page 12 is passed. The returned batch holds the entries, the next source page to read
 * and whether more may remain.
 */
package com.dalrorel.ty.ui.active

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ActiveListItem

internal object PublishedActivityFeed {
    suspend fun fetchBatch(
        userId: Long,
        startSourcePage: Int = 1,
        existingIds: Set<Long> = emptySet(),
        targetCount: Int = 20,
        cacheBust: String? = null,
    ): PublishedActivityBatch {
        // Invalid input returns an empty batch that points at the clamped start page, with no more
        // to load.
        if (userId <= 0 || targetCount <= 0 || startSourcePage > maxSourcePage) {
            return PublishedActivityBatch(emptyList(), startSourcePage.coerceAtLeast(1), false)
        }

        val api = DalrorelApplication.apiService
        val collected = mutableListOf<ActiveListItem>()
        val seenIds = existingIds.toMutableSet()
        var sourcePage = startSourcePage.coerceAtLeast(1)
        var reachedEnd = false

        while (sourcePage <= maxSourcePage && collected.size < targetCount) {
            val response = api.getActiveList(sourcePage, sourcePageSize, cacheBust)
            val rows = response.data.orEmpty()
            // Advanced before any break, so the returned page is always the next unread one.
            sourcePage++

            if (rows.isEmpty()) {
                reachedEnd = true
                break
            }

            rows.asSequence()
                .filter { it.uid == userId }
                .forEach { activity ->
                    if (seenIds.add(activity.aid)) {
                        collected.add(activity)
                    }
                }

            // A short page means the source has no more entries.
            if (rows.size < sourcePageSize) {
                reachedEnd = true
                break
            }
        }

        // A whole page is kept once read, so the batch can exceed targetCount. Example: start page
        // 3, target reached after page 4 gives next page 5, and more is true since 5 ≤ 12.
        return PublishedActivityBatch(
            collected,
            sourcePage,
            !reachedEnd && sourcePage <= maxSourcePage,
        )
    }

    private const val sourcePageSize = 20
    private const val maxSourcePage = 12
}
