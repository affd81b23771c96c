/*
 * Returns one id per install, generating a random UUID on first use and storing it in private
 * SharedPreferences. The method is synchronized on the object, so concurrent first calls cannot
 * produce two different ids, and a stored blank value is replaced.
 */
package com.dalrorel.ty.utils

import android.content.Context
import java.util.UUID

/**
 * A random id made once per install and kept in SharedPreferences.
 */
object DeviceIdentity {
    private const val PREF_NAME = "device_identity"
    private const val KEY_INSTALL_ID = "install_id"

    @Synchronized
    fun getOrCreateInstallId(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.getString(KEY_INSTALL_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val installId = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_INSTALL_ID, installId).apply()
        return installId
    }
}
