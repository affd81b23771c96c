/*
 * Trims the chosen audio into a WAV file, then either opens the save flow with a suggested file
 * name or reports the failure.
 */
package com.dalrorel.ty.ui.publish

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.utils.AudioExtractor
import com.dalrorel.ty.utils.NotificationManager
import java.io.File

internal suspend fun saveTrimmedLockChime(
    context: Context,
    audioUri: Uri,
    startSeconds: Float,
    saveLauncher: ManagedActivityResultLauncher<String, Uri?>,
    isSaving: MutableState<Boolean>,
    pendingWavFile: MutableState<File?>,
) {
    val trimmedFile =
        AudioExtractor.trimAudioToWav(
            context, audioUri,
            startSeconds.toDouble(), 5.0,
        )
    // The saving flag is cleared whether or not trimming produced a file.
    isSaving.value = false

    if (trimmedFile != null) {
        // The file is stored before the launcher starts, so it is already set when the save result
        // comes back.
        pendingWavFile.value = trimmedFile
        val fileName = "dalrorel_lockchime_${System.currentTimeMillis()}.wav"
        saveLauncher.launch(fileName)
    } else {
        NotificationManager.showError("保存失败", "无法生成音效")
    }
}
