/*
 * Runs a picked image through plate recognition and then binds the recognized plate. State is
 * handled as in handleCapturedBitmap, but there is no save step and no selected Uri is set.
 */
package com.dalrorel.ty.ui.profile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Recognizes the plate on a picked image and binds the recognized plate.
 */
internal suspend fun handlePickedImage(
    context: Context,
    uri: Uri,
    isRecognizing: MutableState<Boolean>,
    scope: CoroutineScope,
    recognizedPlateNumber: MutableState<String?>,
    isBinding: MutableState<Boolean>,
    onBack: () -> Unit,
    errorMessage: MutableState<String?>,
    showErrorDialog: MutableState<Boolean>
) {
    // The Uri is used as given. A recognition error clears isRecognizing and shows the error
    // dialog, and recognizedPlateNumber is set only on success.
    recognizeLicensePlate(
        context = context,
        uri = uri,
        onStart = { isRecognizing.value = true },
        onSuccess = { plateNumber ->
            isRecognizing.value = false
            recognizedPlateNumber.value = plateNumber
            scope.launch {
                // Binding is launched in scope rather than awaited, so this function can return
                // before binding finishes. Only a successful bind calls onBack.
                bindLicensePlateAndClose(
                    plateNumber,
                    onStart = { isBinding.value = true },
                    onSuccess = {
                        isBinding.value = false
                        onBack()
                    },
                    onError = { message ->
                        isBinding.value = false
                        errorMessage.value = message
                        showErrorDialog.value = true
                    }
                )
            }
        },
        onError = { message ->
            isRecognizing.value = false
            errorMessage.value = message
            showErrorDialog.value = true
        }
    )
}
