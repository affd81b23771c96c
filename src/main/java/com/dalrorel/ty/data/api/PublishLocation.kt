/*
 * Named place with an optional address; latitude and longitude default to 0.0.
 */
package com.dalrorel.ty.data.api

data class PublishLocation(
    val name: String,
    val address: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0
) {
    /**
     * Gives the name alone when the address is blank, otherwise "name · address".
     */
    val displayText: String
        get() = if (address.isNotBlank()) "$name · $address" else name
}
