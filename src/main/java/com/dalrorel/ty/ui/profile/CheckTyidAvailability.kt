/*
 * Asks the API whether the ID in editingTyid is free and records the result in the message and
 * validity states, clearing isChecking in every outcome.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService

internal suspend fun checkTyidAvailability(
    apiService: ApiService,
    editingTyid: MutableState<String>,
    message: MutableState<String?>,
    isValid: MutableState<Boolean?>,
    isChecking: MutableState<Boolean>
) {
    try {
        val response = apiService.checkTyname(readEditingTyid(editingTyid))
        // A null data or a false result counts as taken, even when the call itself succeeded.
        if (response.isSuccess && response.data?.result == true) {
            setMessage(message, "特友号可用")
            setValid(isValid, true)
        } else {
            setMessage(message, "特友号已被使用")
            setValid(isValid, false)
        }
    } catch (_: Exception) {
        setMessage(message, "检查失败")
        setValid(isValid, false)
    } finally {
        setChecking(isChecking, false)
    }
}
