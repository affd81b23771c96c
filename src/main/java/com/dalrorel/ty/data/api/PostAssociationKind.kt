/*
 * Maps the server's association type strings to enum constants, ignoring case and surrounding
 * whitespace.
 */
package com.dalrorel.ty.data.api

import java.util.Locale

enum class PostAssociationKind(val serverValue: String) {
    PRODUCT("product"),
    GROUPBUY("groupbuy"),
    ACTIVITY("activity"),
    TRIP("trip");

    companion object {
        fun fromServerValue(raw: String?): PostAssociationKind? {
            // Null input, like any unrecognised text, returns null; " Trip " normalises to "trip"
            // and returns TRIP.
            val norm = raw?.trim()?.lowercase(Locale.ROOT).orEmpty()
            return when (norm) {
                PRODUCT.serverValue -> PRODUCT
                GROUPBUY.serverValue -> GROUPBUY
                ACTIVITY.serverValue -> ACTIVITY
                TRIP.serverValue -> TRIP
                else -> null
            }
        }
    }
}
