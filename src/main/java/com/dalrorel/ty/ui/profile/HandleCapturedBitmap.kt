/*
 * Takes a camera bitmap through three stages: saving it to get a Uri, running plate recognition on
 * that Uri, then binding the recognized plate. Progress and failure reach the caller only through
 * its MutableState holders. isRecognizing and isBinding flag each stage, and any error fills
 * errorMessage and raises showErrorDialog. A successful bind ends with onBack.
 */
package com.dalrorel.ty.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Saves a camera bitmap to the cache, then recognizes the plate on it and binds the recognized plate.
 * Nothing happens if the bitmap could not be saved.
 */
internal suspend fun handleCapturedBitmap(
    context: Context,
    bitmap: Bitmap,
    selectedImageUri: MutableState<Uri?>,
    isRecognizing: MutableState<Boolean>,
    scope: CoroutineScope,
    recognizedPlateNumber: MutableState<String?>,
    isBinding: MutableState<Boolean>,
    onBack: () -> Unit,
    errorMessage: MutableState<String?>,
    showErrorDialog: MutableState<Boolean>
) {
    // A null result from saving stops everything here: no state changes and no error dialog
    // appears.
    saveBitmapToCache(context, bitmap)?.let { uri ->
        selectedImageUri.value = uri
        // Both recognition callbacks clear isRecognizing before recording a plate or an error.
        recognizeLicensePlate(
            context = context,
            uri = uri,
            onStart = { isRecognizing.value = true },
            onSuccess = { plateNumber ->
                isRecognizing.value = false
                recognizedPlateNumber.value = plateNumber
                scope.launch {
                    // Binding runs in a new coroutine of scope, so this function does not wait for
                    // it to finish.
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
}
