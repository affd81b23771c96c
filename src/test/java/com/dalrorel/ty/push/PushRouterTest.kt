/*
 * Checks how PushRouter maps view intents and push payload maps onto its shared pending route.
 * Each helper first clears that route with consume, then hands in one input and reads
 * pendingRoute. Because of this, a case that yields no route reads null rather than the previous
 * case's route.
 */
package com.dalrorel.ty.push

import android.app.Application
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushRouterTest {
    /**
     * Only the route is returned, and the rest of the pending request is dropped.
     */
    private fun open(url: String): PushRoute? {
        PushRouter.consume()
        PushRouter.handleIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        return PushRouter.pendingRoute.value?.route
    }

    @Test
    fun pathRoutesSplitIntoSegments() {
        // Web and app-scheme links both take the trailing path segment as the key. 123 becomes a
        // number, while tok, ok1 and O9 stay strings.
        assertEquals(PushRoute.OpenPost(123), open("https://www.sample-host.example/post/123"))
        assertEquals(PushRoute.OpenJourneyCollaboration("tok"), open("https://www.sample-host.example/journey/collab/tok"))
        assertEquals(PushRoute.OpenGroupBuyOrder("ok1"), open("tyapp://groupbuy/order/ok1"))
        assertEquals(PushRoute.OpenOrder("O9"), open("https://www.sample-host.example/order/detail/O9"))
    }

    /**
     * The whole request is returned, so a check can cover more than the route, such as the uid
     * taken from push_uid.
     */
    private fun payload(vararg data: Pair<String, String>): PushOpenRequest? {
        PushRouter.consume()
        PushRouter.handlePayload(mapOf(*data))
        return PushRouter.pendingRoute.value
    }

    @Test
    fun payloadKeysChooseTheRoute() {
        // The url key decides the route here, even though push_type and post_id are also present.
        assertEquals(PushRoute.OpenCarTab, payload("url" to "tyapp://car", "push_type" to "post", "post_id" to "1")?.route)
        assertEquals(PushOpenRequest(PushRoute.OpenJourney(4), 3), payload("push_uid" to "3", "push_type" to "trip", "plan_id" to "4"))
        // team_id 7 fills both sessionId and teamId.
        assertEquals(PushRoute.OpenChat(PushChatRoute(sessionId = 7, teamId = 7, teamName = "夜骑")), payload("tartype" to "10", "team_id" to "7", "team_name" to "夜骑")?.route)
        assertEquals(PushRoute.OpenSystemNotificationDetail(SystemNotificationOpenRequest(9, 5)), payload("campaign_id" to "5", "notification_id" to "9")?.route)
        assertEquals(PushRoute.OpenGroupBuyOrder("G1"), payload("type" to "groupbuy_order_paid", "order_id" to "G1")?.route)
        assertEquals(PushRoute.OpenProfilePage("settings"), payload("open_mode" to "direct", "target_type" to "settings")?.route)
        assertEquals(PushRoute.OpenSystemMessages(), payload("tartype" to "1")?.route)
        // tartype 7 maps to no route, so nothing is left pending.
        assertNull(payload("tartype" to "7"))
    }
}
