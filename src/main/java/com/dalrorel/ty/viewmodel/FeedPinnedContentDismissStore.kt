/*
 * Keeps, per user, the ids of dismissed pinned feed activities and products as string sets in a
 * private SharedPreferences file. Keys are rebuilt from UserSession.currentUserId on every call,
 * so the lists follow the current user, with id 0 used when none is set. Each dismiss reads the
 * set, adds one id and writes the whole set back with apply.
 */
package com.dalrorel.ty.viewmodel

import android.content.Context
import android.content.SharedPreferences
import com.dalrorel.ty.data.UserSession

internal class FeedPinnedContentDismissStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("feed_pinned_content_dismiss", Context.MODE_PRIVATE)

    fun dismissedActivityIds(): Set<Long> = loadIds(activityKey())

    fun dismissedProductIds(): Set<Int> = loadIds(productKey()).map { it.toInt() }.toSet()

    fun dismissActivity(activityId: Long) {
        // Ids of zero or below are ignored.
        if (activityId <= 0L) return
        saveIds(activityKey(), dismissedActivityIds() + activityId)
    }

    fun dismissProduct(productId: Int) {
        if (productId <= 0) return
        // Product ids are stored as Long strings and narrowed back with toInt when loaded.
        saveIds(productKey(), dismissedProductIds().map { it.toLong() }.toSet() + productId.toLong())
    }

    private fun activityKey(): String = "feed_dismissed_home_activities_${currentUserKey()}"

    private fun productKey(): String = "feed_dismissed_home_products_${currentUserKey()}"

    private fun currentUserKey(): String = (UserSession.currentUserId ?: 0L).toString()

    private fun loadIds(key: String): Set<Long> {
        val values = prefs.getStringSet(key, emptySet()) ?: return emptySet()
        // Entries that don't parse as Long are dropped.
        return values.mapNotNull { it.toLongOrNull() }.toSet()
    }

    private fun saveIds(key: String, ids: Set<Long>) {
        prefs.edit().putStringSet(key, ids.map { it.toString() }.toSet()).apply()
    }
}
