/*
 * Value key for a segment. Data-class equality compares day, fromId and toId.
 */
package com.dalrorel.ty.ui.trip

data class SegmentKey(
    val day: Int,
    val fromId: Long,
    val toId: Long,
)
