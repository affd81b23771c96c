/*
 * Pairs a search query with an id that defaults to creation time in milliseconds.
 */
package com.dalrorel.ty.ui.navigation

data class SearchNavigationRequest(
    val query: String,
    val id: Long = System.currentTimeMillis(),
)
