/*
 * Remembers, for each user and entry kind, the highest published id that user has seen, stored in
 * SharedPreferences. seedIfNeeded writes a starting value only when none is stored, and markViewed
 * only moves the value upward. Non-positive user ids or published ids are ignored, and 0 means
 * nothing has been seen.
 */
package com.dalrorel.ty.data

import android.content.Context
import android.content.SharedPreferences
import com.dalrorel.ty.DalrorelApplication

object PublishedContentEntryStateStore {
    private const val PREF_NAME = "published_content_entry_state"
    private const val LAST_SEEN_KEY_PREFIX = "published_content_entry.last_seen_published_id.v2"

    private fun prefs(): SharedPreferences {
        return DalrorelApplication.instance.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    private fun key(kind: PublishedContentEntryKind, userId: Long): String {
        // For example TRIP and user 5 give the key ending ".trip_entry.5".
        return "$LAST_SEEN_KEY_PREFIX.${kind.itemType}.$userId"
    }

    fun getLastSeenPublishedId(kind: PublishedContentEntryKind, userId: Long): Long {
        // An invalid user reads as 0, the same as never seen.
        if (userId <= 0L) return 0L
        return prefs().getLong(key(kind, userId), 0L)
    }

    fun seedIfNeeded(kind: PublishedContentEntryKind, userId: Long, latestId: Long) {
        if (userId <= 0L || latestId <= 0L) return
        // An existing positive value is never overwritten here, so seeding cannot reset what the
        // user has already seen.
        if (getLastSeenPublishedId(kind, userId) <= 0L) {
            prefs().edit().putLong(key(kind, userId), latestId).apply()
        }
    }

    fun markViewed(kind: PublishedContentEntryKind, userId: Long, latestPublishedId: Long) {
        if (userId <= 0L || latestPublishedId <= 0L) return
        // If the stored value is 120, marking 100 leaves 120 in place.
        if (latestPublishedId > getLastSeenPublishedId(kind, userId)) {
            prefs().edit().putLong(key(kind, userId), latestPublishedId).apply()
        }
    }
}
