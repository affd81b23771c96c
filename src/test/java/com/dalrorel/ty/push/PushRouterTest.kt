package com.dalrorel.ty.push

import android.app.Application
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushRouterTest {
    private fun open(url: String): PushRoute? {
        PushRouter.consume()
        PushRouter.handleIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        return PushRouter.pendingRoute.value?.route
    }

    @Test
    fun pathRoutesSplitIntoSegments() {
        assertEquals(PushRoute.OpenPost(123), open("https://www.sample-host.example/post/123"))
        assertEquals(PushRoute.OpenJourneyCollaboration("tok"), open("https://www.sample-host.example/journey/collab/tok"))
        assertEquals(PushRoute.OpenGroupBuyOrder("ok1"), open("tyapp://groupbuy/order/ok1"))
    }
}
