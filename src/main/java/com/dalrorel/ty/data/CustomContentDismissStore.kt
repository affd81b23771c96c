/*
 * Records which custom-content items a viewer has dismissed, keeping one string set per account
 * scope in private shared preferences. Entries have the form "slot|componentId|itemId"; dismiss
 * adds one and dismissedKeys reads them back, both returning only the given slot's entries. Both
 * first drop an old unscoped key, then resolve the scope from the current session on every call,
 * so signing in or out switches which set is read.
 */
package com.dalrorel.ty.data

import android.content.Context
import com.dalrorel.ty.DalrorelApplication
import java.security.MessageDigest
import java.util.UUID

object CustomContentDismissStore {
    private const val PREFS_NAME = "custom_content_dismiss_store"
    private const val GUEST_INSTALLATION_ID_KEY = "custom_content_guest_installation_id"
    /**
     * A former single set shared by every scope; it is only ever deleted, never read.
     */
    private const val LEGACY_SHARED_KEY = "custom_content_dismissed_items_0"

    fun dismissedKeys(context: Context, slotKey: String): Set<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Runs before reading so the old unscoped entry is gone whatever scope is active.
        migrateLegacySharedStorageIfNeeded(context)
        return prefs.getStringSet(storageKey(), emptySet()).orEmpty()
            .filterTo(mutableSetOf()) { it.startsWith("$slotKey|") }
    }

    fun dismiss(context: Context, slotKey: String, componentId: Int, itemId: String): Set<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        migrateLegacySharedStorageIfNeeded(context)
        val key = makeKey(slotKey, componentId, itemId)
        // The stored set should not be modified in place, so it is copied; dismissing the same
        // item twice leaves it unchanged.
        val updated = prefs.getStringSet(storageKey(), emptySet()).orEmpty().toMutableSet()
        updated.add(key)
        prefs.edit().putStringSet(storageKey(), updated).apply()
        // Filtering by "$slotKey|" keeps slot "home" from matching "homepage" entries.
        return updated.filterTo(mutableSetOf()) { it.startsWith("$slotKey|") }
    }

    fun makeKey(slotKey: String, componentId: Int, itemId: String): String {
        // For example, ("feed", 7, "x1") gives "feed|7|x1".
        return "$slotKey|$componentId|$itemId"
    }

    // Signed-in user id, else hashed auth token, else a per-install guest id.
    fun scopeIdentifier(): String {
        UserSession.getCurrentUserId()?.takeIf { it > 0 }?.let { return "user:$it" }
        // Ids of zero or below fall through, and the token is stored only as its digest.
        UserSession.getToken()?.trim()?.takeIf { it.isNotEmpty() }?.let { return "auth:${sha256(it)}" }
        return "guest:${guestInstallationId()}"
    }

    private fun storageKey(): String {
        return "custom_content_dismissed_items_${scopeIdentifier()}"
    }

    private fun migrateLegacySharedStorageIfNeeded(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Removing its contents discards old dismissals instead of moving them into the scoped
        // set.
        if (prefs.contains(LEGACY_SHARED_KEY)) {
            prefs.edit().remove(LEGACY_SHARED_KEY).apply()
        }
    }

    private fun guestInstallationId(): String {
        val prefs = DalrorelApplication.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.getString(GUEST_INSTALLATION_ID_KEY, null)?.trim()?.takeIf { it.isNotEmpty() }?.let {
            return it
        }
        // Created on first use, or when the stored value is blank, and kept for later calls.
        val created = UUID.randomUUID().toString()
        prefs.edit().putString(GUEST_INSTALLATION_ID_KEY, created).apply()
        return created
    }

    private fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // The 32 digest bytes become 64 lowercase hex characters.
        return bytes.joinToString(separator = "") { "%02x".format(it) }
    }
}
