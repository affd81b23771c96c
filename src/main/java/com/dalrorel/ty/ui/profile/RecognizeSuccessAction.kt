/*
 * Hands the recognized plate number to onSuccess when run is called.
 */
package com.dalrorel.ty.ui.profile

internal class RecognizeSuccessAction(
    private val onSuccess: (String) -> Unit,
    private val plateNumber: String,
) {
    fun run() {
        onSuccess(plateNumber)
    }
}
