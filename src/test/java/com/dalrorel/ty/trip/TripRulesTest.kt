/*
 * Robolectric tests that drive the trip screens and the trip-plan notifications view model, then
 * read the server's in-memory state back to check what was saved. Each test signs in a user,
 * launches the app, reaches a screen through PushRouter or the view model, and waits for the UI or
 * the stored data to change. Reading through `stored` and seeding in the collaborator test both
 * lock `server.state`. The seeded plans these tests rely on are: plan 101, whose one pending edit
 * request comes from user 3; plan 103, private and openable for editing by user 2.
 */
package com.dalrorel.ty.trip

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import com.dalrorel.ty.push.PushRoute
import com.dalrorel.ty.push.PushRouter
import com.dalrorel.ty.stubs.server.TripState
import com.dalrorel.ty.stubs.server.int
import com.dalrorel.ty.stubs.server.long
import com.dalrorel.ty.stubs.server.str
import com.dalrorel.ty.testing.AppTest
import com.dalrorel.ty.viewmodel.TripPlanNotificationsViewModel
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TripRulesTest : AppTest() {
    /**
     * A getter, not a stored value, so every use looks the part up again and sees the state as it
     * is now.
     */
    private val trip: TripState get() = server.state.part("trip") { TripState(it, server.state) }

    /**
     * Runs `read` on the trip part while holding the `server.state` monitor, for example `stored {
     * editRequests.single().str("status") }`.
     */
    private fun <T> stored(read: TripState.() -> T): T = synchronized(server.state) { trip.read() }

    // Job 5: the owner's timeline holds the pending edit request; accepting it makes the requester a member and the
    // request accepted, and a second answer to it is refused and changes nothing.
    @Test
    fun acceptingAnEditRequestAddsTheMemberOnce() {
        signIn(2)
        launch()
        val vm = TripPlanNotificationsViewModel()
        vm.loadIfNeeded()
        // Waiting for the load to finish as well as for a non-empty list lets `single()` below see
        // the whole list; it throws unless exactly one request is pending.
        waitUntil { vm.editRequests.value.isNotEmpty() && !vm.isLoading.value }
        val request = vm.editRequests.value.single()
        vm.accept(request)
        waitUntil { vm.editRequests.value.single().status == "accepted" }
        // Filtering by plan 101 leaves other plans' members out, and comparing whole lists makes a
        // duplicate membership fail the test, as [3, 3] would.
        assertEquals(listOf(3L), stored { members.filter { it.long("plan_id") == 101L }.map { it.long("uid") } })
        // The same request is answered again after it was accepted.
        vm.reject(request)
        // An empty in-flight set means the refused call has finished, so the check below does not
        // run before it.
        waitUntil { vm.handlingRequestIds.value.isEmpty() }
        assertEquals("accepted", stored { editRequests.single().str("status") })
    }

    // The public detail opens a plan the user collaborates on editable: private detail, settings, no copy bar.
    @Test
    fun collaboratorOpensThePlanEditable() {
        // The member is seeded before launch, so the app sees user 3 as an editor of plan 101 from
        // its first load.
        synchronized(server.state) {
            trip.members += JsonObject().apply { addProperty("plan_id", 101); addProperty("uid", 3); addProperty("role", "editor") }
        }
        signIn(3)
        launch()
        PushRouter.openRoute(PushRoute.OpenJourney(101))
        // Fetching all matching nodes lets the wait poll without failing an assertion while the
        // page is still loading.
        waitUntil { compose.onAllNodesWithText("行程天数").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("设置").assertExists()
        compose.onNodeWithText("复制为我的行程").assertDoesNotExist()
    }

    // A private plan of another user is refused to a stranger: the editor shows the refusal and a retry.
    @Test
    fun strangerIsRefusedAPrivatePlan() {
        signIn(3)
        launch()
        PushRouter.openRoute(PushRoute.OpenJourney(103))
        waitForText("该行程未公开")
        compose.onNodeWithText("重新加载").assertExists()
    }

    // The schedule sheet's day count, picked on its wheel, is saved as the plan's day count.
    @Test
    fun durationSheetSavesTheDayCount() {
        signIn(2)
        launch()
        PushRouter.openRoute(PushRoute.OpenJourney(103))
        waitForText("行程天数")
        compose.onNodeWithText("行程天数").performClick()
        waitForText("你想去多久？")
        // The wheel sits below the fold of the sheet's scrolling column on the test screen.
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("你想去多久？"))).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 300f) }
        idle()
        // `onNodeWithText` fails if more than one node shows "3", so this relies on the wheel
        // being the only place with that text.
        compose.onNodeWithText("3").performClick()
        idle()
        // The last "确定" node is the sheet's own button, which comes after any the page beneath
        // holds; with no match the index is -1 and the call fails.
        compose.onAllNodesWithText("确定").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        // `getValue` throws if plan 103 is gone, and the wait polls the stored plan until the save
        // arrives.
        waitUntil { stored { plans.getValue(103).int("day_count") } == 3 }
    }
}
