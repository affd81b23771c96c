/*
 * Ties each content entry kind to its item type key and to its Chinese title, default text and
 * empty-state text.
 */
package com.dalrorel.ty.ui.message

internal enum class MessageContentEntryKind(
    val itemType: String,
    val title: String,
    val defaultMessage: String,
    val emptyMessage: String
) {
    SystemNotification("system_notification", "系统通知", "查看系统通知", "暂时没有系统通知"),
    Trip("trip_entry", "行程动态", "查看特友行程", "暂时没有特友行程"),
    Activity("activity_entry", "活动动态", "查看最新活动", "暂时没有活动"),
    VehicleAlert("vehicle_alert_entry", "车辆提醒", "查看爱车提醒", "暂时没有车辆提醒")
}
