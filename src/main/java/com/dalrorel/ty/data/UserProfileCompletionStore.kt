/*
 * Remembers in private shared preferences, one key per user id, whether each user has completed
 * their profile; ids of zero or below are never written and always read as not completed.
 */
package com.dalrorel.ty.data

import android.content.Context
import android.content.SharedPreferences
import com.dalrorel.ty.DalrorelApplication

object UserProfileCompletionStore {

    private const val PREF_NAME = "user_profile_completion"
    private const val KEY_PREFIX = "UserProfileCompleted_"

    private fun prefs(): SharedPreferences {
        return DalrorelApplication.instance.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun hasCompleted(userId: Long): Boolean {
        if (userId <= 0L) return false
        return prefs().getBoolean("$KEY_PREFIX$userId", false)
    }

    fun markCompleted(userId: Long) {
        if (userId <= 0L) return
        prefs().edit().putBoolean("$KEY_PREFIX$userId", true).apply()
    }
}
