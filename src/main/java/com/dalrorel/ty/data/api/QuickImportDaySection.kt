/*
 * Pairs a day number with its text content and is visible only inside this module.
 */
package com.dalrorel.ty.data.api

internal data class QuickImportDaySection(
    val day: Int,
    val content: String
)
