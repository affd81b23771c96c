/*
 * Persists each user's generated avatar list in a private SharedPreferences file as JSON, plus a
 * separate boolean flag keyed by user id. saveGenerated writes both values in one apply.
 * hasGenerated reads only the flag, and loadGenerated decodes the list. Every method ignores
 * non-positive ids.
 */
package com.dalrorel.ty.data

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalrorel.ty.DalrorelApplication

object AIAvatarLocalStore {
    private const val PREF_NAME = "ai_avatar_store"
    private const val GENERATED_KEY_PREFIX = "AIAvatarGenerated_"
    private const val HAS_GENERATED_KEY_PREFIX = "AIAvatarHasGenerated_"
    private val gson = Gson()

    private fun prefs(): SharedPreferences =
        DalrorelApplication.instance.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun hasGenerated(userId: Long): Boolean {
        if (userId <= 0) return false
        return prefs().getBoolean("$HAS_GENERATED_KEY_PREFIX$userId", false)
    }

    /**
     * A missing key, a null decode or a parse exception all yield an empty list.
     */
    fun loadGenerated(userId: Long): List<String> {
        if (userId <= 0) return emptyList()
        val raw = prefs().getString("$GENERATED_KEY_PREFIX$userId", null) ?: return emptyList()
        return try {
            val type = object: TypeToken<List<String>>() {}.type
            gson.fromJson<List<String>>(raw, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun saveGenerated(userId: Long, avatars: List<String>) {
        // An empty list is never stored, so the flag is set only once at least one avatar exists.
        // Saving replaces the old list and applies it asynchronously.
        if (userId <= 0 || avatars.isEmpty()) return
        val raw = gson.toJson(avatars)
        prefs().edit()
            .putBoolean("$HAS_GENERATED_KEY_PREFIX$userId", true)
            .putString("$GENERATED_KEY_PREFIX$userId", raw)
            .apply()
    }
}
