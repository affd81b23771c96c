/*
 * Supplies the plan id to TripPlanVersionHistoryViewModel's constructor, which a factory needing
 * no arguments cannot provide.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class TripPlanVersionHistoryViewModelFactory(
    private val planId: Long
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(TripPlanVersionHistoryViewModel::class.java)) {
            return TripPlanVersionHistoryViewModel(planId) as T
        }
        // Any unrelated requested class ends here.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
