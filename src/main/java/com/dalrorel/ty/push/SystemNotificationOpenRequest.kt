/*
 * Pairs a notification id with a campaign id, each defaulting to 0.
 */
package com.dalrorel.ty.push

data class SystemNotificationOpenRequest(
    val notificationId: Long = 0,
    val campaignId: Long = 0
)
