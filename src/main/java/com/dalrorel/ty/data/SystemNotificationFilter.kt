/*
 * Maps a notification-type parameter to a filter with a display title; ALL carries no parameter.
 */
package com.dalrorel.ty.data

enum class SystemNotificationFilter(val notificationTypeParameter: String?) {
    ALL(null),
    VEHICLE_ALERTS("vehicle_alert");

    val title: String
        get() = when (this) {
            ALL -> "系统通知"
            VEHICLE_ALERTS -> "车辆提醒"
        }

    companion object {
        fun fromParameter(parameter: String?): SystemNotificationFilter {
            // Trimming and lowercasing make " Vehicle_Alert " match; null, blank or unknown values
            // fall back to ALL.
            val normalized = parameter?.trim()?.lowercase()
            return if (normalized == VEHICLE_ALERTS.notificationTypeParameter) {
                VEHICLE_ALERTS
            } else {
                ALL
            }
        }
    }
}
