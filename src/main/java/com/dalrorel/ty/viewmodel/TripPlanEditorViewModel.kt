/*
 * Holds the state of a trip-plan detail screen and talks to the API service to load, update and
 * create plans. Results go out as three state flows: the current detail, a loading flag and an
 * error message. Loads run in activeJob; updates and creations share updateJob, so a new save or
 * create cancels the previous one. activePlanId and activeMode record which plan and mode the
 * shown detail belongs to, and loadDetail uses them to skip repeated fetches. Updates are sent as
 * a flat string map whose places and day notes are JSON-encoded with Gson.
 */
package com.dalrorel.ty.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.TripPlanSyncEventBus
import com.dalrorel.ty.data.api.TripPlanDetail
import com.dalrorel.ty.data.api.TripPlanPlaceItem
import com.dalrorel.ty.data.api.TripPlanShareDraft
import com.dalrorel.ty.data.api.toCreateParams
import com.dalrorel.ty.data.api.toShareDraft
import com.dalrorel.ty.utils.MediaUrlHelper
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TripPlanEditorViewModel : ViewModel() {
    private val tag = "TRIP_DETAIL"
    enum class DetailMode {
        Private,
        Public
    }

    private val apiService = DalrorelApplication.apiService
    private val gson = Gson()

    private val _detail = MutableStateFlow<TripPlanDetail?>(null)
    val detail: StateFlow<TripPlanDetail?> = _detail.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Loads use activeJob, while updateTripPlan and createTripPlanFromDraft use updateJob, so
     * cancelling one kind of call never stops the other.
     */
    private var activeJob: Job? = null
    private var updateJob: Job? = null
    /**
     * Stays null until a load starts or a save returns a positive id, and is reset to null when a
     * new plan is being created.
     */
    private var activePlanId: Long? = null
    private var activeMode: DetailMode = DetailMode.Private

    /**
     * Returns without work when the same plan in the same mode is already shown, unless force is
     * true. Also returns while any load is running, even one for a different plan.
     */
    fun loadDetail(planId: Long, force: Boolean = false, mode: DetailMode = DetailMode.Private) {
        if (!force && _detail.value != null && activePlanId == planId && activeMode == mode) return
        if (_isLoading.value) return

        // Clears the old detail only on a forced reload or a switch of plan or mode, so a plain
        // retry of the same plan keeps the stale data visible until the response arrives.
        if (force || activePlanId != planId || activeMode != mode) {
            _detail.value = null
        }
        _isLoading.value = true
        _errorMessage.value = null
        // The plan id and mode are recorded before the request runs, so a later call with the same
        // arguments is treated as a repeat while this one is in flight.
        activeJob?.cancel()
        activePlanId = planId
        activeMode = mode
        activeJob = viewModelScope.launch {
            try {
                val response = when (mode) {
                    DetailMode.Private -> apiService.getTripPlanDetail(planId)
                    DetailMode.Public -> apiService.getPublicTripPlanDetail(planId)
                }
                Log.d(
                    tag,
                    "loadDetail mode=$mode planId=$planId success=${response.isSuccess} code=${response.code} hasData=${response.data != null} items=${response.data?.items?.size ?: -1} placeCount=${response.data?.placeCount ?: -1} title=${response.data?.title.orEmpty()}"
                )
                // On failure the detail is cleared and the server message is shown, with a fixed
                // fallback text when that message is blank.
                if (response.isSuccess) {
                    _detail.value = response.data
                } else {
                    Log.e(tag, "loadDetail failed mode=$mode planId=$planId message=${response.message}")
                    _detail.value = null
                    _errorMessage.value = response.message.ifBlank { "加载行程失败" }
                }
            } catch (cancelled: CancellationException) {
                // 被取消时不更新错误状态
            } catch (e: Exception) {
                Log.e(tag, "loadDetail exception mode=$mode planId=$planId", e)
                _detail.value = null
                _errorMessage.value = e.message?.takeIf { it.isNotBlank() } ?: "加载行程失败"
            } finally {
                // Runs after success, failure and cancellation alike, so the loading flag cannot
                // stay set once the job ends.
                _isLoading.value = false
            }
        }
    }

    /**
     * Treats an id of zero or below as a new draft to create and any positive id as an update to
     * an existing plan. Errors are reported only for creation, so a failed update leaves the
     * current detail and error state unchanged.
     */
    fun updateTripPlan(detail: TripPlanDetail) {
        updateJob?.cancel()
        // The screen state is reset before a create request so it cannot show the draft under an
        // earlier plan's id or mode.
        if (detail.id <= 0L) {
            _detail.value = null
            activePlanId = null
            activeMode = DetailMode.Private
        }
        _errorMessage.value = null
        updateJob = viewModelScope.launch {
            try {
                val response = if (detail.id <= 0L) {
                    Log.d(tag, "createTripFromDraft title=${detail.title} places=${detail.items.size} scheduleMode=${detail.scheduleMode}")
                    // The draft is turned into a share draft and normalized before building create
                    // params, which is the same path createTripPlanFromDraft uses for imported
                    // drafts.
                    val shareDraft = detail.toShareDraft().normalized()
                    val createParams = shareDraft.toCreateParams()
                    apiService.createTripPlan(createParams)
                } else {
                    val mergedPayload = buildUpdateParams(detail)
                    apiService.updateTripPlan(mergedPayload)
                }
                if (response.isSuccess) {
                    // On success the server's copy replaces the local one, so fields filled in by
                    // the server show up. A positive returned id becomes the active plan in
                    // Private mode.
                    _detail.value = response.data
                    response.data?.id?.takeIf { it > 0L }?.let { createdId ->
                        activePlanId = createdId
                        activeMode = DetailMode.Private
                        if (detail.id <= 0L) {
                            // The sync event is sent only when a new plan was created, not after
                            // updating an existing one.
                            TripPlanSyncEventBus.emit(createdId, "created")
                        }
                    }
                } else if (detail.id <= 0L) {
                    _errorMessage.value = response.message.ifBlank { "创建行程失败" }
                }
            } catch (cancelled: CancellationException) {
                // 被取消时不更新错误状态
            } catch (e: Exception) {
                if (detail.id <= 0L) {
                    Log.e(tag, "createTripFromDraft exception", e)
                    _errorMessage.value = e.message?.takeIf { it.isNotBlank() } ?: "创建行程失败"
                }
            }
        }
    }

    /**
     * Creates a plan from an imported share draft. All screen state is reset first, then every
     * outcome is reported through the same flows as a draft created in updateTripPlan.
     */
    fun createTripPlanFromDraft(draft: TripPlanShareDraft) {
        updateJob?.cancel()
        _detail.value = null
        _errorMessage.value = null
        activePlanId = null
        activeMode = DetailMode.Private
        updateJob = viewModelScope.launch {
            try {
                Log.d(tag, "createTripFromImportDraft title=${draft.title} places=${draft.places.size} scheduleMode=${draft.scheduleMode}")
                val createParams = draft.normalized().toCreateParams()
                val response = apiService.createTripPlan(createParams)
                if (response.isSuccess) {
                    _detail.value = response.data
                    response.data?.id?.takeIf { it > 0L }?.let { createdId ->
                        activePlanId = createdId
                        activeMode = DetailMode.Private
                        TripPlanSyncEventBus.emit(createdId, "created")
                    }
                } else {
                    _errorMessage.value = response.message.ifBlank { "创建行程失败" }
                }
            } catch (cancelled: CancellationException) {
                // 被取消时不更新错误状态
            } catch (e: Exception) {
                Log.e(tag, "createTripFromImportDraft exception", e)
                _errorMessage.value = e.message?.takeIf { it.isNotBlank() } ?: "创建行程失败"
            }
        }
    }

    /**
     * Every value is sent as a string. Booleans become "1" or "0", and places and day notes are
     * nested as JSON strings.
     */
    private fun buildUpdateParams(detail: TripPlanDetail): Map<String, String> {
        val placesPayload = detail.items.map { place -> buildPlacePayload(place) }
        val placesJson = gson.toJson(placesPayload)
        val dayNotesJson = gson.toJson(buildDayNotesPayload(detail))
        val scheduleDayCount = computeScheduleDayCount(detail)
        // The confidence is formatted with Locale.US so the decimal separator is always a dot. For
        // example, 0.857 is sent as "0.86".
        return mapOf(
            "id" to detail.id.toString(),
            "title" to detail.title,
            "source_url" to detail.sourceUrl,
            "cover_image_url" to MediaUrlHelper.toRelativeUrl(detail.coverImageUrl),
            "raw_text" to detail.rawText,
            "import_model" to detail.importModel,
            "import_model_version" to detail.importModelVersion,
            "import_confidence" to String.format(Locale.US, "%.2f", detail.importConfidence),
            "visibility" to detail.visibility.toString(),
            "is_recommended" to if (detail.isRecommended) "1" else "0",
            "recommend_weight" to detail.recommendWeight.toString(),
            "preferred_long_transport_mode" to detail.preferredLongTransportMode,
            "preferred_short_transport_mode" to detail.preferredShortTransportMode,
            "auto_map_start_point" to if (!detail.autoMapStartPoint) "0" else "1",
            "schedule_mode" to detail.scheduleMode,
            "schedule_day_count" to scheduleDayCount.toString(),
            "schedule_start_date" to detail.scheduleStartDate,
            "schedule_end_date" to detail.scheduleEndDate,
            "day_notes_json" to dayNotesJson,
            "places_json" to placesJson
        )
    }

    /**
     * Keys are day numbers as strings, and the values are trimmed notes. Blank notes are dropped.
     * The LinkedHashMap keeps the notes in their original order, with the schedule metadata added
     * last.
     */
    private fun buildDayNotesPayload(detail: TripPlanDetail): Map<String, String> {
        val payload = linkedMapOf<String, String>()
        detail.dayNotes.forEach { (dayNo, notes) ->
            val text = notes.trim()
            if (text.isNotBlank()) {
                payload[dayNo.toString()] = text
            }
        }
        // The metadata uses the same day count computation as buildUpdateParams, so the top-level
        // field and the copy stored in the notes agree.
        val scheduleMeta = mapOf(
            "schedule_mode" to detail.scheduleMode,
            "schedule_day_count" to computeScheduleDayCount(detail),
            "schedule_start_date" to detail.scheduleStartDate.trim(),
            "schedule_end_date" to detail.scheduleEndDate.trim()
        )
        val scheduleMetaJson = gson.toJson(scheduleMeta)
        // 行程排期元信息写入保留的 day key。
        payload["__trip_meta__"] = scheduleMetaJson
        // The same metadata JSON is stored under both reserved keys. A day note already present
        // under either key is overwritten.
        payload["2147483647"] = scheduleMetaJson
        return payload
    }

    /**
     * Values keep their own types here, such as numbers, nulls and lists, because Gson encodes
     * this map later. Only is_selected is changed, into 1 or 0.
     */
    private fun buildPlacePayload(place: TripPlanPlaceItem): Map<String, Any?> {
        return mapOf(
            "name" to place.name,
            "original_name" to place.originalName,
            "address" to place.address,
            "category" to place.category,
            "image_url" to MediaUrlHelper.toRelativeUrl(place.imageUrl),
            "distance_text" to place.distanceText,
            "day" to place.dayNo,
            "note" to place.note,
            "is_selected" to if (place.isSelected) 1 else 0,
            "sort_order" to place.sortOrder,
            "poi_id" to place.poiId,
            "poi_code" to place.poiCode,
            "amap_poi_id" to place.amapPoiId,
            "match_confidence" to place.matchConfidence,
            "match_status" to place.matchStatus,
            "source_line" to place.sourceLine,
            "ai_intro_snapshot" to place.aiIntroSnapshot,
            "ai_intro_model" to place.aiIntroModel,
            "feature_code" to place.featureCode,
            "image_urls" to MediaUrlHelper.toRelativeUrls(place.imageUrls),
            "image_source" to place.imageSource,
            "detail_address" to place.detailAddress,
            "phone" to place.phone,
            "business_hours" to place.businessHours,
            "rating" to place.rating,
            "intro_source" to place.introSource,
            "transport_mode" to place.transportMode,
            "note_time" to place.noteTime,
            "note_images_json" to MediaUrlHelper.toRelativeUrls(place.noteImages),
            "latitude" to place.latitude,
            "longitude" to place.longitude
        )
    }

    /**
     * In "dates" mode with two parseable ISO dates, the count is inclusive. An end date two days
     * after the start gives 2 + 1 = 3.
     */
    private fun computeScheduleDayCount(detail: TripPlanDetail): Int {
        if (detail.scheduleMode == "dates") {
            val start = runCatching { LocalDate.parse(detail.scheduleStartDate) }.getOrNull()
            val end = runCatching { LocalDate.parse(detail.scheduleEndDate) }.getOrNull()
            if (start != null && end != null) {
                val count = ChronoUnit.DAYS.between(start, end).toInt() + 1
                // If the end date is before the start date the count is zero or negative, so the
                // code falls back to the stored counts.
                if (count > 0) return count
            }
        }
        // Uses scheduleDayCount when it is set and dayCount otherwise, and never returns less than
        // 1. For example, a null scheduleDayCount with a dayCount of 0 gives 1.
        return maxOf(1, detail.scheduleDayCount ?: detail.dayCount)
    }
}
