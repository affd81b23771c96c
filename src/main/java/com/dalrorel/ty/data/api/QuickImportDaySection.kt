package com.dalrorel.ty.data.api

/**
 * Private to this file, so it can only be used here.
 */
private data class QuickImportDaySection(
    val day: Int,
    val content: String
)
