/*
 * Lists five labelled speed bands. Each band carries its color twice, as a Compose Color and as an
 * Android Int.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.ui.graphics.Color

internal enum class TripSpeedBand(
    val title: String,
    val color: Color,
    val colorValue: Int,
) {
    /**
     * Both color fields match: parseColor on six-digit hex sets alpha to 0xFF, like the explicit
     * FF prefix.
     */
    Crawl("低速", Color(0xFF34C759), android.graphics.Color.parseColor("#34C759")),
    City("城市", Color(0xFF5AC8FA), android.graphics.Color.parseColor("#5AC8FA")),
    Suburban("郊区", Color(0xFFFFCC00), android.graphics.Color.parseColor("#FFCC00")),
    Fast("快速", Color(0xFFFF9500), android.graphics.Color.parseColor("#FF9500")),
    Expressway("高速", Color(0xFFFF3B30), android.graphics.Color.parseColor("#FF3B30")),
}
