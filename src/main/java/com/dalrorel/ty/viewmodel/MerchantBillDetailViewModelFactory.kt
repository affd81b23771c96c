/*
 * Creates MerchantBillDetailViewModel with the year and month given to the factory, because that
 * view model needs constructor arguments.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MerchantBillDetailViewModelFactory(
    private val year: Int,
    private val month: Int
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(MerchantBillDetailViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return MerchantBillDetailViewModel(year, month) as T
        }
        // Any class other than MerchantBillDetailViewModel or its supertypes ends here.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
