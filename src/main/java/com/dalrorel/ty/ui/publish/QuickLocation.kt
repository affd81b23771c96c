/*
 * Named place whose coordinates default to 0.0 when omitted.
 */
package com.dalrorel.ty.ui.publish

data class QuickLocation(
    val id: String,
    val name: String,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0
)
