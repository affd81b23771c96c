/*
 * Builds MerchantOrderDetailViewModel instances bound to one order ID for a ViewModelProvider,
 * because that view model's constructor needs an argument.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

/**
 * MerchantOrderDetailViewModelFactory
 * 商家端订单详情 ViewModel 工厂（需要传入订单ID）
 */
class MerchantOrderDetailViewModelFactory(
    private val orderId: String
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(MerchantOrderDetailViewModel::class.java)) {
            return MerchantOrderDetailViewModel(orderId) as T
        }
        // Any other requested class is rejected rather than built.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
