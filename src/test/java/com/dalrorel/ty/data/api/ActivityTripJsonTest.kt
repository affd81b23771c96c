/*
 * Checks how ApiService decodes loosely typed trip-plan and activity JSON by serving bodies from a
 * MockWebServer, one queued response per call, in order. setUp builds the service against that
 * server. tearDown drops RetrofitClient's cached clients before the server stops.
 */
package com.dalrorel.ty.data.api

import android.app.Application
import com.dalrorel.ty.data.api.ApiTestSupport.ok
import com.dalrorel.ty.data.local.TokenManager
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Robolectric builds a plain Application here instead of the one the manifest names.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ActivityTripJsonTest {
    private val server = MockWebServer()
    private lateinit var api: ApiService

    @Before
    fun setUp() {
        server.start()
        val app = RuntimeEnvironment.getApplication()
        api = ApiTestSupport.apiService(server, TokenManager(app), app)
    }

    @After
    fun tearDown() {
        // Without the reset, the next test would get clients bound to this server's port.
        ApiTestSupport.reset()
        server.shutdown()
    }

    @Test
    fun tripPlanDetailReadsAlternateKeysAndEmbeddedJson() = runBlocking {
        server.enqueue(
            ok(
                """{"id":"1","title":"","day_count":"3","activity_id":"12","active_title":"周末自驾",
                "day_notes_json":"{\"1\":\" 早出发 \",\"2\":\"\",\"__trip_meta__\":{\"schedule_mode\":\"dates\",\"schedule_start_date\":\"2025-03-01\"}}",
                "items":"[{\"id\":\"3\",\"name\":\"西湖\",\"poi_id\":5,\"image_urls\":\"[\\\"a.jpg\\\",\\\" \\\"]\"}]"}"""
            )
        )

        val plan = api.getTripPlanDetail(1).data!!

        // An empty title falls back to 新行程, and a day_count of "3" as text counts as two nights.
        assertEquals("新行程", plan.title)
        assertEquals(2, plan.nightCount)
        // Notes come from the JSON string in day_notes_json: text is trimmed, blank days are
        // dropped, and the __trip_meta__ entry supplies the schedule mode and start date.
        assertEquals(mapOf(1 to "早出发"), plan.dayNotes)
        assertEquals("dates", plan.scheduleMode)
        assertEquals("2025-03-01", plan.scheduleStartDate)
        assertEquals(12L, plan.linkedActivity?.aid)
        assertEquals("周末自驾", plan.linkedActivity?.title)
        val place = plan.items.single()
        assertEquals(3L, place.id)
        // The item's poi_id marks it as linked to the library. Its image list, itself a JSON
        // string, loses the blank entry, and the relative name gains the media host.
        assertTrue(place.isLibraryLinked)
        assertEquals(listOf("https://media.example/a.jpg"), place.imageUrls)
    }

    @Test
    fun activityDetailDecodesParticipantLimitAndSpecs() = runBlocking {
        server.enqueue(
            ok(
                """{"active":{"aid":"5","title":"春游","join_limit_type":"model","join_limit_models":"Model-Y, m3",
                "specs":[{"asid":1,"name":"__acv_spec__:{\"kind\":\"trip\",\"note\":\"集合\",\"min_join_count\":2,\"limit_num\":9}",
                "date_text":"2025-03-15 08:30","limit_num":"30"},{"asid":2,"name":" 单人票 ","date_text":"2025-03-15 08:30"}]}}"""
            )
        )
        server.enqueue(ok("""{"active":{"aid":6,"limit_car":"特斯拉认证车主"}}"""))

        val active = api.getActiveDetail(5).data!!.active
        val legacy = api.getActiveDetail(6).data!!.active.participantLimitConfiguration

        val limit = active.participantLimitConfiguration
        // "Model-Y, m3" is reduced to the codes m3 and my, in that order, and shown as one
        // sentence.
        assertEquals(listOf("m3", "my"), limit.modelCodes)
        assertEquals("仅限Model 3、Model Y参与", limit.displayText)
        // A listed model passes and an unlisted one fails.
        assertTrue(limit.allowsCurrentUser(0, listOf("Model Y")))
        assertFalse(limit.allowsCurrentUser(1, listOf("ms")))
        // The older limit_car text yields CERTIFIED. For that kind the first argument decides: 1
        // passes, 0 fails.
        assertEquals(ActivityParticipantLimitConfiguration.Kind.CERTIFIED, legacy.kind)
        assertTrue(legacy.allowsCurrentUser(1, null))
        assertFalse(legacy.allowsCurrentUser(0, null))

        // The first spec's name carries __acv_spec__: followed by a JSON payload. So its kind is
        // trip, its title is the date as 03.15, its subtitle is the note, and its total limit is
        // the spec's own 30, not the 9 inside the payload.
        val itinerary = active.specs[0].displayInfo
        assertEquals(ActivitySpecKind.ITINERARY, itinerary.kind)
        assertEquals("03.15", itinerary.title)
        assertEquals("集合", itinerary.subtitle)
        assertEquals(30, itinerary.meta.totalLimit)
        assertEquals(2, itinerary.meta.minJoinCount)
        val ticket = active.specs[1].displayInfo
        // A plain name is trimmed and read as a ticket, with the date text as its subtitle.
        assertEquals(ActivitySpecKind.TICKET, ticket.kind)
        assertEquals("单人票", ticket.title)
        assertEquals("2025-03-15 08:30", ticket.subtitle)
    }
}
