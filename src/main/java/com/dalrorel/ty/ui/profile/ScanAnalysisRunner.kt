/*
 * Runs one vision analysis on a captured bitmap. It writes the bitmap to a temporary JPEG in the
 * cache, uploads it, and passes the resulting URL to analyzeVision. The outcome goes into
 * caller-owned MutableState holders: either the result, followed by the animation flag, or an
 * error message. analyzeBitmap gives the same flow to callers without Compose state by supplying
 * throwaway holders and turning a recorded error into an exception.
 */
package com.dalrorel.ty.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.QiniuUploadManager
import com.dalrorel.ty.data.api.VisionAnalysisResult
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

internal suspend fun runScanAnalysis(
    context: Context,
    source: String,
    capturedBitmap: Bitmap,
    analysisResult: MutableState<VisionAnalysisResult?>,
    isAnalyzing: MutableState<Boolean>,
    animationStarted: MutableState<Boolean>,
    analysisError: MutableState<String?>
) {
    try {
        Log.d("ScanAnalysis", "开始AI分析...")

        // The millisecond timestamp gives each scan its own file name.
        val analysisFile = File(context.cacheDir, "scan_${System.currentTimeMillis()}.jpg")
        // The use block closes the stream before the upload, so the file is fully written at JPEG
        // quality 85.
        FileOutputStream(analysisFile).use { out ->
            capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
        }

        val uploadPath = QiniuUploadManager.uploadUri(context, Uri.fromFile(analysisFile), "vision")
        // Relative upload keys are resolved against the image host
        val finalImageUrl = if (uploadPath.startsWith("http")) uploadPath else "https://appimg.cdn.example/$uploadPath"
        Log.d("ScanAnalysis", "上传成功: $finalImageUrl")

        Log.d("ScanAnalysis", "调用 analyzeVision API...")
        val response = DalrorelApplication.apiService.analyzeVision(
            imageUrl = finalImageUrl,
            source = source,
            scene = "scan_qr"
        )
        Log.d("ScanAnalysis", "API响应: code=${response.code}, message=${response.message}")

        // There are two failure layers. One is a failed response envelope or missing data. The
        // other is, further down, a wrapper whose inner data is null.
        if (!response.isSuccess || response.data == null) {
            Log.e("ScanAnalysis", "AI分析失败: ${response.message}")
            // A blank message such as "" or "  " falls back to the default text.
            val errorMessage = response.message.ifBlank { "AI分析失败" }
            analysisError.value = errorMessage
            isAnalyzing.value = false
        } else {
            val result = response.data.data
            Log.d("ScanAnalysis", "Wrapper: status=${response.data.status}, message=${response.data.message}")
            Log.d("ScanAnalysis", "AI分析成功，解析数据...")
            Log.d("ScanAnalysis", "fullAnalysis: ${result?.fullAnalysis}")
            Log.d("ScanAnalysis", "rawContent: ${result?.rawContent}")
            Log.d("ScanAnalysis", "carInfo: brand=${result?.carInfo?.brand}, model=${result?.carInfo?.model}")
            Log.d("ScanAnalysis", "licensePlate: ${result?.licensePlate}")
            Log.d("ScanAnalysis", "licensePlateUser: uid=${result?.licensePlateUser?.uid}")

            if (result == null) {
                Log.e("ScanAnalysis", "AI分析数据为空")
                analysisError.value = "AI分析数据为空"
                isAnalyzing.value = false
            } else {
                // The result is stored and loading is cleared first. animationStarted flips 100 ms
                // later, so observers see the result before the animation flag.
                analysisResult.value = result
                isAnalyzing.value = false
                delay(100)
                animationStarted.value = true
            }
        }

        analysisFile.delete()
    } catch (e: CancellationException) {
        isAnalyzing.value = false
        throw e
    } catch (e: Exception) {
        Log.e("ScanAnalysis", "AI分析异常: ${e.message}", e)
        // An exception with a null message falls back to the default text.
        analysisError.value = e.message ?: "AI分析失败"
        isAnalyzing.value = false
    }
}

/** The AI reading of [bitmap] (uploaded from [source], "camera" when not given); a failed analysis throws with its message. */
internal suspend fun analyzeBitmap(bitmap: Bitmap, source: String?, context: Context): VisionAnalysisResult? {
    val result = mutableStateOf<VisionAnalysisResult?>(null)
    val error = mutableStateOf<String?>(null)
    // The loading and animation holders are fresh and their final values are discarded. Only the
    // result and error holders are read back.
    runScanAnalysis(context, source ?: "camera", bitmap, result, mutableStateOf(true), mutableStateOf(false), error)
    // Every non-throwing path of runScanAnalysis sets either the error or a non-null result. So
    // when no error is recorded, the returned value is non-null.
    error.value?.let { throw IllegalStateException(it) }
    return result.value
}
