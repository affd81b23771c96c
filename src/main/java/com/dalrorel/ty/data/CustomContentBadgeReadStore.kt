/*
 * Tracks which custom-content badges have been cleared, keeping one string set per account scope
 * in private shared preferences. Entries have the form "slot|componentId|itemId"; clear adds one
 * and clearedKeys reads them back, both returning only the given slot's entries. Because the
 * storage key is derived from the current session on every call, a sign-in or sign-out switches
 * which set is read.
 */
package com.dalrorel.ty.data

import android.content.Context
import com.dalrorel.ty.DalrorelApplication
import java.security.MessageDigest
import java.util.UUID

object CustomContentBadgeReadStore {
    private const val PREFS_NAME = "custom_content_badge_read_store"
    private const val GUEST_INSTALLATION_ID_KEY = "custom_content_badge_guest_installation_id"

    fun clearedKeys(context: Context, slotKey: String): Set<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The trailing "|" keeps slot "home" from matching entries of slot "homepage".
        return prefs.getStringSet(storageKey(), emptySet()).orEmpty()
            .filterTo(mutableSetOf()) { it.startsWith("$slotKey|") }
    }

    fun clear(context: Context, slotKey: String, componentId: Int, itemId: String): Set<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = makeKey(slotKey, componentId, itemId)
        // The set returned by getStringSet should not be modified, so it is copied before adding;
        // an already-cleared key leaves the set unchanged.
        val updated = prefs.getStringSet(storageKey(), emptySet()).orEmpty().toMutableSet()
        updated.add(key)
        // apply persists in the background, but the returned set already includes the new key.
        prefs.edit().putStringSet(storageKey(), updated).apply()
        return updated.filterTo(mutableSetOf()) { it.startsWith("$slotKey|") }
    }

    fun makeKey(slotKey: String, componentId: Int, itemId: String): String {
        // For example, ("home", 3, "abc") gives "home|3|abc".
        return "$slotKey|$componentId|$itemId"
    }

    // Signed-in user id, else hashed auth token, else a per-install guest id.
    fun scopeIdentifier(): String {
        UserSession.getCurrentUserId()?.takeIf { it > 0 }?.let { return "user:$it" }
        // Ids of zero or below fall through here, and the token is stored only as its digest.
        UserSession.getToken()?.trim()?.takeIf { it.isNotEmpty() }?.let { return "auth:${sha256(it)}" }
        return "guest:${guestInstallationId()}"
    }

    private fun storageKey(): String {
        return "custom_content_badge_reads_${scopeIdentifier()}"
    }

    private fun guestInstallationId(): String {
        // Reads through the application instance so scopeIdentifier needs no Context; the file is
        // the same one the public methods use.
        val prefs = DalrorelApplication.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.getString(GUEST_INSTALLATION_ID_KEY, null)?.trim()?.takeIf { it.isNotEmpty() }?.let {
            return it
        }
        // Created on first use, or when the stored value is blank, and reused afterwards.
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
