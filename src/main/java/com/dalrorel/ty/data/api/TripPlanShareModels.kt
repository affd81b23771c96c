/*
 * Converts a saved trip plan into a shareable draft and back into the editor's plan detail.
 * toShareDraft copies each plan item into a share place, turning the numeric id into text, and
 * passes the result through normalized(). toEditorDetail runs normalized() first, rebuilds the
 * place items, filling blank fields, and then works out the day and night counts. Both directions
 * copy plan fields by name, except that the items' noteImages become the places'
 * noteImageDataUrls.
 */
package com.dalrorel.ty.data.api

import java.time.LocalDate
import java.time.temporal.ChronoUnit

fun TripPlanDetail.toShareDraft(): TripPlanShareDraft {
    // Places keep the items' order, and dayNo and sortOrder are copied unchanged rather than
    // recomputed.
    val places = items.map { item ->
        TripPlanSharePlace(
            id = item.id.toString(),
            day = item.dayNo,
            sortOrder = item.sortOrder,
            name = item.name,
            originalName = item.originalName,
            address = item.address,
            category = item.category,
            imageUrl = item.imageUrl,
            imageUrls = item.imageUrls,
            latitude = item.latitude,
            longitude = item.longitude,
            distanceText = item.distanceText,
            transportMode = item.transportMode,
            note = item.note,
            noteTime = item.noteTime,
            noteImageDataUrls = item.noteImages,
            introSource = item.introSource,
            poiId = item.poiId,
            poiCode = item.poiCode,
            amapPoiId = item.amapPoiId,
            matchConfidence = item.matchConfidence,
            matchStatus = item.matchStatus,
            sourceLine = item.sourceLine,
            detailAddress = item.detailAddress,
            phone = item.phone,
            businessHours = item.businessHours,
            rating = item.rating
        )
    }
    // planId keeps the plan's own id, so toEditorDetail can restore it rather than falling back to
    // 0.
    return TripPlanShareDraft(
        planId = id,
        title = title,
        sourceUrl = sourceUrl,
        coverImageUrl = coverImageUrl,
        rawText = rawText,
        dayNotes = dayNotes,
        importModel = importModel,
        importModelVersion = importModelVersion,
        importConfidence = importConfidence,
        visibility = visibility,
        preferredLongTransportMode = preferredLongTransportMode,
        preferredShortTransportMode = preferredShortTransportMode,
        autoMapStartPoint = autoMapStartPoint,
        scheduleMode = scheduleMode,
        scheduleDayCount = scheduleDayCount,
        scheduleStartDate = scheduleStartDate,
        scheduleEndDate = scheduleEndDate,
        places = places
    ).normalized()
}

fun TripPlanShareDraft.toEditorDetail(): TripPlanDetail {
    // Normalizing again means a draft is read after the same step whether or not toShareDraft
    // produced it.
    val normalized = normalized()
    // An id that is not numeric becomes its position plus one, so "abc" at index 2 becomes 3. Days
    // below 1 are raised to 1. A blank originalName takes the name, address and detailAddress fill
    // in each other when blank, and a blank category gets the fixed default.
    val editorItems = normalized.places.mapIndexed { index, place ->
        TripPlanPlaceItem(
            id = place.id.toLongOrNull() ?: (index + 1).toLong(),
            planId = normalized.planId,
            poiId = place.poiId,
            poiCode = place.poiCode,
            amapPoiId = place.amapPoiId,
            dayNo = maxOf(1, place.day),
            sortOrder = place.sortOrder,
            name = place.name,
            originalName = place.originalName.ifBlank { place.name },
            address = place.address.ifBlank { place.detailAddress },
            category = place.category.ifBlank { "景点" },
            imageUrl = place.imageUrl,
            latitude = place.latitude,
            longitude = place.longitude,
            distanceText = place.distanceText,
            matchConfidence = place.matchConfidence,
            matchStatus = place.matchStatus,
            sourceLine = place.sourceLine,
            note = place.note,
            imageUrls = place.imageUrls,
            detailAddress = place.detailAddress.ifBlank { place.address },
            phone = place.phone,
            businessHours = place.businessHours,
            rating = place.rating,
            introSource = place.introSource,
            transportMode = place.transportMode,
            noteTime = place.noteTime,
            noteImages = place.noteImageDataUrls
        )
    }
    // The date range counts both ends. With a start and end six days apart, between returns 6, and
    // adding 1 gives 7 days. If the end falls before the start the count is zero or negative, and
    // the maxOf on the effective count raises it to 1.
    val rangeDayCount = if (normalized.scheduleMode == "dates" && !normalized.scheduleStartDate.isNullOrBlank() && !normalized.scheduleEndDate.isNullOrBlank()) {
        // LocalDate.parse expects ISO yyyy-MM-dd text. Unparseable text makes the range null here,
        // so the stored day count is used instead.
        runCatching {
            val start = LocalDate.parse(normalized.scheduleStartDate)
            val end = LocalDate.parse(normalized.scheduleEndDate)
            (ChronoUnit.DAYS.between(start, end) + 1).toInt()
        }.getOrNull()
    } else null
    // Falls back to the stored day count, then to the highest day number among the places.
    val effectiveDayCount = maxOf(1, rangeDayCount ?: normalized.scheduleDayCount ?: editorItems.maxOfOrNull { it.dayNo } ?: 1)
    // A draft without a planId becomes id 0. Nights are one fewer than days and never below 0, and
    // placeCount is the number of rebuilt items.
    return TripPlanDetail(
        id = normalized.planId ?: 0L,
        title = normalized.title,
        sourceUrl = normalized.sourceUrl,
        coverImageUrl = normalized.coverImageUrl,
        rawText = normalized.rawText,
        dayCount = effectiveDayCount,
        nightCount = maxOf(0, effectiveDayCount - 1),
        placeCount = editorItems.size,
        importModel = normalized.importModel,
        importModelVersion = normalized.importModelVersion,
        importConfidence = normalized.importConfidence,
        visibility = normalized.visibility,
        preferredLongTransportMode = normalized.preferredLongTransportMode,
        preferredShortTransportMode = normalized.preferredShortTransportMode,
        autoMapStartPoint = normalized.autoMapStartPoint,
        dayNotes = normalized.dayNotes,
        scheduleMode = normalized.scheduleMode,
        scheduleDayCount = normalized.scheduleDayCount,
        scheduleStartDate = normalized.scheduleStartDate,
        scheduleEndDate = normalized.scheduleEndDate,
        items = editorItems
    )
}
