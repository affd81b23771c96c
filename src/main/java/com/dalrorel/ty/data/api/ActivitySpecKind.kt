/*
 * Separates ticket specs from itinerary specs, and gives each kind the two field captions shown
 * for it.
 */
package com.dalrorel.ty.data.api

enum class ActivitySpecKind {
    TICKET,
    ITINERARY,
    ;

    val primaryLabel: String
        get() = when (this) {
            TICKET -> "报名规格"
            ITINERARY -> "参与日期"
        }

    val secondaryLabel: String
        get() = when (this) {
            TICKET -> "规格时间"
            ITINERARY -> "备注"
        }
}
