/*
 * Passes a failed recognition response's message to onError on run, or a fixed retry prompt when
 * that message is empty.
 */
package com.dalrorel.ty.ui.profile

import com.dalrorel.ty.data.api.VehicleLicenseResponse
import com.dalrorel.ty.data.model.ApiResponse

internal class RecognizeFailureAction(
    private val onError: (String) -> Unit,
    private val response: ApiResponse<VehicleLicenseResponse>,
) {
    fun run() {
        val msg = response.message.ifEmpty { "识别失败，请重试" }
        onError(msg)
    }
}
