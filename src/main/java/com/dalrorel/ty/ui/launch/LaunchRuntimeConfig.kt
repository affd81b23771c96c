package com.dalrorel.ty.ui.launch

/**
 * Private to this file, so only code in this file can build or read it.
 */
private data class LaunchRuntimeConfig(
    val type: String,
    val mediaUrl: String?,
    val isAdMode: Boolean,
    val skipSeconds: Int,
    val autoEnterSeconds: Int,
    val actionType: String,
    val actionValue: String?,
    val isLocalFallback: Boolean
)
