/*
 * Records revoked chat messages in a private SharedPreferences file as string sets. Each
 * conversation, identified by the group flag and scopeId, has four independent sets: message ids,
 * strict fingerprints, weak fingerprints and media sources, each under its own key. Every mark
 * method reads its set, adds one value and writes the set back. The matching is-method only tests
 * membership, so a check succeeds only against the same kind of set and the exact string that was
 * marked.
 */
package com.dalrorel.ty.data

import android.content.SharedPreferences
import android.util.Log
import com.dalrorel.ty.DalrorelApplication

object RevokedMessageStore {
    private const val PREF_NAME = "revoked_message_store"

    /**
     * Fetched on every call; all four kinds of set live in this one file and differ only by key.
     */
    private fun prefs(): SharedPreferences = DalrorelApplication.instance
        .getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)

    /**
     * Group 42 maps to "group_42" and private chat 42 to "private_42", so the same scopeId in a
     * group and in a private chat never shares a set.
     */
    private fun key(isGroup: Boolean, scopeId: Long): String {
        return if (isGroup) "group_$scopeId" else "private_$scopeId"
    }

    /**
     * Suffixes keep the kinds apart: group scope 42 uses "group_42_fp" here, "group_42_fp_weak"
     * for weak fingerprints and "group_42_media" for media.
     */
    private fun fingerprintKey(isGroup: Boolean, scopeId: Long): String {
        return if (isGroup) "group_${scopeId}_fp" else "private_${scopeId}_fp"
    }

    private fun weakFingerprintKey(isGroup: Boolean, scopeId: Long): String {
        return if (isGroup) "group_${scopeId}_fp_weak" else "private_${scopeId}_fp_weak"
    }

    /**
     * Ids are stored as decimal strings, so isRevoked must compare the same messageId.toString() form.
     */
    fun markRevoked(isGroup: Boolean, scopeId: Long, messageId: Long) {
        val p = prefs()
        val k = key(isGroup, scopeId)
        // Works on a new mutable copy because the set returned by getStringSet must not be
        // modified; a missing key yields an empty set.
        val old = p.getStringSet(k, emptySet())?.toMutableSet() ?: mutableSetOf()
        old.add(messageId.toString())
        // Adding a value already present leaves the set size unchanged, so marking twice stores it
        // once; apply() writes to disk in the background.
        p.edit().putStringSet(k, HashSet(old)).apply()
        Log.d("ChatRevoke", "store mark group=$isGroup scope=$scopeId msgId=$messageId size=${old.size}")
    }

    /**
     * 主指纹（严格）。
     */
    fun markFingerprint(isGroup: Boolean, scopeId: Long, fingerprint: String) {
        val p = prefs()
        val k = fingerprintKey(isGroup, scopeId)
        val old = p.getStringSet(k, emptySet())?.toMutableSet() ?: mutableSetOf()
        old.add(fingerprint)
        p.edit().putStringSet(k, HashSet(old)).apply()
        Log.d("ChatRevoke", "store mark-fp group=$isGroup scope=$scopeId fp=$fingerprint size=${old.size}")
    }

    /**
     * 弱指纹。
     */
    fun markWeakFingerprint(isGroup: Boolean, scopeId: Long, fingerprint: String) {
        val p = prefs()
        val k = weakFingerprintKey(isGroup, scopeId)
        val old = p.getStringSet(k, emptySet())?.toMutableSet() ?: mutableSetOf()
        old.add(fingerprint)
        p.edit().putStringSet(k, HashSet(old)).apply()
        Log.d("ChatRevoke", "store mark-fp-weak group=$isGroup scope=$scopeId fp=$fingerprint size=${old.size}")
    }

    fun isRevoked(isGroup: Boolean, scopeId: Long, messageId: Long): Boolean {
        val k = key(isGroup, scopeId)
        // A scope or kind that was never marked reads as an empty set, so the answer is false
        // rather than an error.
        val set = prefs().getStringSet(k, emptySet()) ?: emptySet()
        val hit = set.contains(messageId.toString())
        if (hit) {
            Log.d("ChatRevoke", "store hit group=$isGroup scope=$scopeId msgId=$messageId")
        }
        return hit
    }

    fun isFingerprintRevoked(isGroup: Boolean, scopeId: Long, fingerprint: String): Boolean {
        val k = fingerprintKey(isGroup, scopeId)
        val set = prefs().getStringSet(k, emptySet()) ?: emptySet()
        val hit = set.contains(fingerprint)
        if (hit) {
            Log.d("ChatRevoke", "store hit-fp group=$isGroup scope=$scopeId fp=$fingerprint")
        }
        return hit
    }

    fun isWeakFingerprintRevoked(isGroup: Boolean, scopeId: Long, fingerprint: String): Boolean {
        val k = weakFingerprintKey(isGroup, scopeId)
        val set = prefs().getStringSet(k, emptySet()) ?: emptySet()
        val hit = set.contains(fingerprint)
        if (hit) {
            Log.d("ChatRevoke", "store hit-fp-weak group=$isGroup scope=$scopeId fp=$fingerprint")
        }
        return hit
    }

    private fun mediaKey(isGroup: Boolean, scopeId: Long): String {
        return if (isGroup) "group_${scopeId}_media" else "private_${scopeId}_media"
    }

    /**
     * 标记某媒体资源已被撤回。
     */
    fun markMedia(isGroup: Boolean, scopeId: Long, mediaSrc: String) {
        // Blank sources are never stored, and isMediaRevoked returns false for them, so an empty
        // media field cannot match.
        if (mediaSrc.isBlank()) return
        val p = prefs()
        val k = mediaKey(isGroup, scopeId)
        val old = p.getStringSet(k, emptySet())?.toMutableSet() ?: mutableSetOf()
        old.add(mediaSrc)
        p.edit().putStringSet(k, HashSet(old)).apply()
        Log.d("ChatRevoke", "store mark-media group=$isGroup scope=$scopeId media=$mediaSrc size=${old.size}")
    }

    fun isMediaRevoked(isGroup: Boolean, scopeId: Long, mediaSrc: String): Boolean {
        if (mediaSrc.isBlank()) return false
        val k = mediaKey(isGroup, scopeId)
        val set = prefs().getStringSet(k, emptySet()) ?: emptySet()
        val hit = set.contains(mediaSrc)
        if (hit) {
            Log.d("ChatRevoke", "store hit-media group=$isGroup scope=$scopeId media=$mediaSrc")
        }
        return hit
    }
}
