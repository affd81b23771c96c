/*
 * Form state for one activity spec, with every numeric input kept as raw text.
 */
package com.dalrorel.ty.ui.trip

import java.time.LocalDateTime

internal data class ActivitySpecDraft(
    val id: Long,
    val kind: ActivitySpecKind,
    val name: String = "",
    val note: String = "",
    val priceText: String = "",
    val totalLimitText: String = "",
    val perUserLimitText: String = "",
    val minJoinCountText: String = "",
    val hasConfiguredDate: Boolean = false,
    val date: LocalDateTime = LocalDateTime.now().plusDays(1).withHour(20).withMinute(0).withSecond(0).withNano(0),
    val asid: Long = 0L
)
