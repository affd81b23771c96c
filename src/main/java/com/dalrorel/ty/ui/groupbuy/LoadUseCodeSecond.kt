/*
 * Bridges Compose state to loadUseCode by wrapping each MutableState in a lambda that stores
 * whatever value it is given.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.UseCodeInfo

private suspend fun loadUseCodeSecond(orderId: String, isLoading: MutableState<Boolean>, useCode: MutableState<UseCodeInfo?>, errorMessage: MutableState<String?>) =
    loadUseCode(orderId, { isLoading.value = it }, { useCode.value = it }, { errorMessage.value = it })
