/*
 * Turns a captured note into a trip-plan share draft. buildCaptureImportDraft picks a title,
 * source URL, merged text and deduplicated images through the private helpers below, then passes
 * the text and URL to buildQuickImportDraft. It overlays those capture fields on the draft and
 * gives each place a captured image. mergeCaptureImportDraft fills the blank fields of one draft
 * from another.
 */
package com.dalrorel.ty.data.api

import com.dalrorel.ty.utils.MediaUrlHelper

fun buildCaptureImportDraft(
    capture: XHSCaptureTestResult,
    fallbackText: String
): TripPlanShareDraft {
    // Only the first source feeds the title, URL and excerpt; images still come from every source.
    val bestSource = capture.sources.firstOrNull()
    val title = bestCaptureImportTitle(capture, bestSource, fallbackText)
    // A missing or blank final_url falls back to a URL taken from the fallback text.
    val sourceUrl = bestSource?.final_url?.trim().orEmpty().ifBlank { extractTripImportSourceUrl(fallbackText) }
    val rawText = mergeCaptureImportText(capture, bestSource, fallbackText)
    val images = dedupeCaptureImportImages(capture)
    val base = buildQuickImportDraft(rawInput = rawText, preferredSourceUrl = sourceUrl)
    val coverImageUrl = images.firstOrNull().orEmpty()
    val draft = base.copy(
        title = title,
        sourceUrl = sourceUrl,
        coverImageUrl = coverImageUrl,
        rawText = rawText,
        importModel = "android_xhs_capture",
        importModelVersion = "v1",
        importConfidence = 0.72,
        places = if (base.places.isNotEmpty()) {
            // Captured images are assigned to places in order; the image becomes the place's primary image.
            base.places.mapIndexed { index, place ->
                val image = images.getOrElse(index) { "" }
                // Example: with images [a, b] and three places, place 0 gets a and place 1 gets b.
                // Place 2 gets "", so it keeps its own imageUrl and list.
                place.copy(
                    imageUrl = image.ifBlank { place.imageUrl },
                    imageUrls = listOfNotNull(image.takeIf { it.isNotBlank() }) + place.imageUrls
                ).normalized()
            }
        } else {
            base.places
        }
    )
    return draft.normalized()
}

fun mergeCaptureImportDraft(
    primary: TripPlanShareDraft,
    fallback: TripPlanShareDraft
): TripPlanShareDraft {
    // Primary wins field by field unless it is blank, empty, null or has confidence at or below
    // zero, and the combined draft is normalized again.
    return primary.copy(
        title = primary.title.ifBlank { fallback.title },
        sourceUrl = primary.sourceUrl.ifBlank { fallback.sourceUrl },
        coverImageUrl = primary.coverImageUrl.ifBlank { fallback.coverImageUrl },
        rawText = primary.rawText.ifBlank { fallback.rawText },
        importModel = primary.importModel.ifBlank { fallback.importModel },
        importModelVersion = primary.importModelVersion.ifBlank { fallback.importModelVersion },
        importConfidence = if (primary.importConfidence <= 0.0) fallback.importConfidence else primary.importConfidence,
        places = primary.places.ifEmpty { fallback.places },
        scheduleMode = primary.scheduleMode.ifBlank { fallback.scheduleMode },
        scheduleDayCount = primary.scheduleDayCount ?: fallback.scheduleDayCount
    ).normalized()
}

private fun bestCaptureImportTitle(
    capture: XHSCaptureTestResult,
    source: XHSCaptureSourceItem?,
    fallback: String
): String {
    // Tried in order: source title, source description cut to 48 characters, fallback text cut to
    // 48, then the fixed default; the cut happens before sanitizing.
    return source?.title?.trim().orEmpty().takeIf { it.isNotBlank() }?.let(::sanitizeImportedTripTitle)
        ?: source?.description?.trim().orEmpty().takeIf { it.isNotBlank() }?.take(48)?.let(::sanitizeImportedTripTitle)
        ?: fallback.trim().takeIf { it.isNotBlank() }?.take(48)?.let(::sanitizeImportedTripTitle)
        ?: "新建行程"
}

private fun mergeCaptureImportText(
    capture: XHSCaptureTestResult,
    source: XHSCaptureSourceItem?,
    fallback: String
): String {
    val chunks = mutableListOf<String>()
    // Chunks keep the order excerpt, all_text, fallback, each trimmed and skipped when blank; if
    // every part is blank the result is empty.
    source?.text_excerpt?.trim()?.takeIf { it.isNotBlank() }?.let(chunks::add)
    capture.all_text.trim().takeIf { it.isNotBlank() }?.let(chunks::add)
    fallback.trim().takeIf { it.isNotBlank() }?.let(chunks::add)
    return chunks.joinToString("\n")
}

private fun dedupeCaptureImportImages(capture: XHSCaptureTestResult): List<String> {
    val images = mutableListOf<String>()
    images += capture.sources.flatMap { it.images }
    images += capture.all_images
    // Duplicates are compared after trimming and toAbsoluteUrl; toSet keeps first-seen order, so
    // per-source images come before all_images.
    return images
        .map { MediaUrlHelper.toAbsoluteUrl(it.trim()) }
        .filter { it.isNotBlank() }
        .toSet()
        .toList()
}
