/*
 * Builds the member-management view model with the plan id and owner uid given here, for a
 * ViewModelProvider.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class TripPlanMemberManagementViewModelFactory(
    private val planId: Long,
    private val ownerUid: Long,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other requested class throws IllegalArgumentException.
        if (modelClass.isAssignableFrom(TripPlanMemberManagementViewModel::class.java)) {
            return TripPlanMemberManagementViewModel(planId, ownerUid) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
