package com.dalrorel.ty.ui.groupbuy

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.UseCodeInfo

/**
 * Adapts the three MutableState holders to the setter callbacks loadUseCode takes, so each write
 * lands in its state.
 */
private suspend fun loadUseCodeFirst(orderId: String, isLoading: MutableState<Boolean>, useCode: MutableState<UseCodeInfo?>, errorMessage: MutableState<String?>) =
    loadUseCode(orderId, { isLoading.value = it }, { useCode.value = it }, { errorMessage.value = it })
