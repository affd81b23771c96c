/*
 * Holds one pending search request in Compose state; open stores a trimmed, non-blank query, and
 * consume clears it once handled.
 */
package com.dalrorel.ty.ui.navigation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object SearchNavigationCoordinator {
    var pendingRequest: SearchNavigationRequest? by mutableStateOf(null)
        private set

    fun open(query: String) {
        val cleanQuery = query.trim()
        if (cleanQuery.isBlank()) return
        pendingRequest = SearchNavigationRequest(query = cleanQuery)
    }

    fun consume(id: Long) {
        // Matching the id stops a stale consume from clearing a newer request.
        if (pendingRequest?.id == id) {
            pendingRequest = null
        }
    }
}
