/*
 * Lets ViewModelProvider build a GroupBuyEditViewModel with a fixed productId, which the provider
 * cannot supply by itself.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dalrorel.ty.viewmodel.GroupBuyEditViewModel

/**
 * ViewModel Factory for GroupBuyEditViewModel
 */
class GroupBuyEditViewModelFactory(private val productId: String) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom accepts the exact class or a supertype, so the unchecked cast to T
        // holds. Any other class throws.
        if (modelClass.isAssignableFrom(GroupBuyEditViewModel::class.java)) {
            return GroupBuyEditViewModel(productId) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
