package com.dalrorel.ty.data.api

/**
 * Address data class.
 */
data class OrderAddress(
    val aid: String,              // Address ID
    val uid: String,              // User ID
    val recver: String,           // Receiver name
    val recreg: String,           // Region
    val recdtl: String,           // Detailed address
    val isdef: String,            // "1" = default
    val reclabel: String?,        // Label
    val rectel: String            // Phone number
) {
    /**
     * Only the exact string "1" counts as default; any other value is false.
     */
    val isDefault: Boolean get() = isdef == "1"
    /**
     * The label is prefixed with a space when non-empty, e.g. "Home" and "12 Main St" give "Home
     * 12 Main St".
     */
    val fullAddress: String get() = if (!reclabel.isNullOrEmpty()) "$reclabel $recdtl" else recdtl
}
