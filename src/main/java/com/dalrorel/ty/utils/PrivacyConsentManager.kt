/*
 * Persists whether the user accepted the privacy terms as one boolean in a private
 * SharedPreferences file. Reads default to false until setAccepted has stored a value.
 */
package com.dalrorel.ty.utils

import android.content.Context

object PrivacyConsentManager {
    private const val PREF_NAME = "privacy_consent"
    private const val KEY_ACCEPTED = "privacy_accepted"

    fun isAccepted(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_ACCEPTED, false)
    }

    fun setAccepted(context: Context, accepted: Boolean) {
        // apply writes to disk asynchronously, but it updates the in-memory map at once, so an
        // immediate isAccepted call already sees the new value.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ACCEPTED, accepted)
            .apply()
    }
}
