package com.dalrorel.ty.ui.groupbuy

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.UseCodeInfo

/**
 * Differs from the other two loaders only by passing true as loadUseCode's extra final argument.
 */
private suspend fun loadUseCodeThird(orderId: String, isLoading: MutableState<Boolean>, useCode: MutableState<UseCodeInfo?>, errorMessage: MutableState<String?>) =
    loadUseCode(orderId, { isLoading.value = it }, { useCode.value = it }, { errorMessage.value = it }, true)
