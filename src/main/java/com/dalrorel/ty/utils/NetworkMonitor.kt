/*
 * Publishes a process-wide StateFlow telling whether the active network offers internet access.
 * The flow reads true until start runs. start then seeds it from the current network and registers
 * a callback that keeps it updated.
 */
package com.dalrorel.ty.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NetworkMonitor {
    private val _isConnected = MutableStateFlow(true)
    fun isConnected(): StateFlow<Boolean> = _isConnected.asStateFlow()

    private var callback: ConnectivityManager.NetworkCallback? = null

    fun start(context: Context) {
        // Later calls do nothing. The callback is stored even if both registrations fail, so no
        // retry ever happens.
        if (callback != null) return
        val cm = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        _isConnected.value = isNetworkAvailable(cm)

        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Set without checking capabilities.
                _isConnected.value = true
            }

            override fun onLost(network: Network) {
                // Re-queried, because another network may still be active after this one is lost.
                _isConnected.value = isNetworkAvailable(cm)
            }
        }
        callback = cb

        // Fall back to a plain request-based callback if the default one can't be registered
        runCatching { cm.registerDefaultNetworkCallback(cb) }.onFailure {
            // A failure here is swallowed as well.
            runCatching {
                cm.registerNetworkCallback(
                    NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build(),
                    cb,
                )
            }
        }
    }

    private fun isNetworkAvailable(cm: ConnectivityManager): Boolean {
        // Returns false when there is no active network or it has no capabilities.
        val network = cm.activeNetwork ?: return false
        val capabilities: NetworkCapabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
