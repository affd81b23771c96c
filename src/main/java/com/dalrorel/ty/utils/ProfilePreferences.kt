/*
 * Stores three profile-screen UI flags in one private SharedPreferences file. Each flag has a
 * getter and a setter, and both go through the prefs helper. The defaults differ: on a fresh
 * install the invite section reads collapsed (false), the cash tip reads visible (true), and the
 * visited flag reads false.
 */
package com.dalrorel.ty.utils

import android.content.Context
import android.content.SharedPreferences

object ProfilePreferences {
    private const val PREF_NAME = "profile_prefs"
    /**
     * Changing this key string leaves the old saved value unread, so every user falls back to the
     * default of false.
     */
    private const val KEY_INVITE_EXPANDED = "invitationModuleExpanded_v2"
    private const val KEY_SHOW_CASH_TIP = "showCashRedeemTip"
    private const val KEY_HAS_VISITED = "hasVisitedProfile"

    /**
     * getSharedPreferences returns a cached instance per file name, so opening it on every call
     * does not reread the file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun isInviteExpanded(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_INVITE_EXPANDED, false)
    }

    fun setInviteExpanded(context: Context, expanded: Boolean) {
        prefs(context).edit().putBoolean(KEY_INVITE_EXPANDED, expanded).apply()
    }

    fun isCashTipVisible(context: Context): Boolean {
        // Defaults to true, so the tip keeps showing until setCashTipVisible(context, false) has
        // been written.
        return prefs(context).getBoolean(KEY_SHOW_CASH_TIP, true)
    }

    fun setCashTipVisible(context: Context, visible: Boolean) {
        prefs(context).edit().putBoolean(KEY_SHOW_CASH_TIP, visible).apply()
    }

    fun hasVisitedProfile(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_HAS_VISITED, false)
    }

    fun setVisitedProfile(context: Context, visited: Boolean) {
        prefs(context).edit().putBoolean(KEY_HAS_VISITED, visited).apply()
    }
}
