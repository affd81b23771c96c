/*
 * Plain data for one day's summary text: day number, title, remark, city and route.
 */
package com.dalrorel.ty.ui.trip

internal data class OverviewEntry(
    val day: Int,
    val title: String,
    val remark: String,
    val city: String,
    val route: String,
)
