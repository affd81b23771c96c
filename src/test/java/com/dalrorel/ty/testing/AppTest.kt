/*
 * Base class for the app-level tests. Every test runs MainActivity against one BackendServer per
 * JVM, wired in through system properties, after the app's static singletons have been reset. The
 * order is resetApp before each test, then optional signIn calls that write a session to
 * preferences and the session objects, then launch or restart, then finders and the wait helpers,
 * and closeActivity at the end. Every wait runs the main looper and advances the Compose clock
 * while it polls, so the app's delays come due and finders see what has been composed by then.
 */
package com.dalrorel.ty.testing

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.MainActivity
import com.dalrorel.ty.data.AIAvatarCoordinator
import com.dalrorel.ty.data.AccountManager
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserProfileCompletionStore
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.local.TokenManager
import com.dalrorel.ty.push.PushRouter
import com.dalrorel.ty.ui.components.BottomNavItem
import com.dalrorel.ty.stubs.server.BackendServer
import com.dalrorel.ty.utils.AppForegroundObserver
import com.dalrorel.ty.utils.AppStateManager
import com.dalrorel.ty.utils.AppUpdateCoordinator
import com.dalrorel.ty.utils.BehaviorTracker
import com.dalrorel.ty.utils.PrivacyConsentManager
import com.dalrorel.ty.utils.PublishNotificationManager
import com.dalrorel.ty.utils.SimplifiedModeSettings
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Test harness for jobs through MainActivity (Robolectric, the backend stand-in on 127.0.0.1).
 *
 *     @RunWith(RobolectricTestRunner::class)
 *     class MyJobTest : AppTest() {
 *         @Test fun likesAPost() {
 *             signIn(2)                                  // optional: seeded user, as after a login
 *             launch()                                   // privacy accepted, launch screen off
 *             compose.onNodeWithText("首页").performClick()
 *             waitForText("周末自驾去海边")
 *             assertEquals(1, server.state.posts.size)   // what the server stored
 *         }
 *     }
 *
 * - `server`: one BackendServer for the JVM, its state loaded from the seed again before each test; `compose`: the
 *   Compose test rule (finders, performClick, waitUntil ...); `app`: the DalrorelApplication of this test.
 * - `launch(privacyAccepted, launchScreen, intent)`: starts MainActivity; `signIn(uid)` before it; `restart()` to
 *   start it again from what is persisted.
 * - `waitForText`, `waitUntil` (real time, for server round trips; the app's clocks move on meanwhile), `idle()`
 *   (main looper and Compose), `advance(ms)` (the app's clocks), `screenTexts()` (what the screen shows).
 * - Sheets (ModalBottomSheet, dialogs) are found by the same finders. `server.lastSmsCode(mobile)` reads a sent
 *   SMS code; `server.issueAuthCode("wechat"|"douyin", openid)` is what the WeChat / Douyin app hands back.
 * Statics of the app outlive one Robolectric test; before each test the harness points the shared TokenManager
 * at this test's preferences, clears the start's once-only guards and resets the global coordinators through
 * their own calls. A test's own singletons that keep an earlier test's state are the test's to reset.
 * Run: the README's test command, `mvn -B -Dkotlin.compiler.daemon=false test`, with -Dtest='com.dalrorel.ty.<area>.**'.
 */
abstract class AppTest {
    /**
     * The empty rule launches no activity; finders only work once launch or restart has started
     * MainActivity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * All test classes share the server started in startServer; reading it before that throws,
     * because the backing field is lateinit.
     */
    val server: BackendServer get() = sharedServer
    /**
     * Robolectric makes a new Application for each test, which is why resetApp rewires statics
     * that still hold an earlier one.
     */
    val app: DalrorelApplication get() = RuntimeEnvironment.getApplication() as DalrorelApplication
    /**
     * Only launch and restart set this; closeActivity closes it after each test.
     */
    var scenario: ActivityScenario<MainActivity>? = null
        private set

    @Before
    fun resetApp() {
        // The server state goes back to the seed first, and its settings are applied to system
        // properties again before any app code runs.
        server.reset()
        server.applyToSystemProperties()
        // The companion's TokenManager was made with the first test's Application: give it this test's store.
        field(TokenManager::class.java, "prefs").set(DalrorelApplication.tokenManager, app.getSharedPreferences("user_session", Context.MODE_PRIVATE))
        // Once-only guards of the start, set by an earlier test's Application.
        field(AppForegroundObserver::class.java, "registered").set(AppForegroundObserver, false)
        // These private fields are found by name through reflection, so renaming one in the app
        // makes every test fail here with NoSuchFieldException.
        field(AppForegroundObserver::class.java, "startedCount").set(AppForegroundObserver, 0)
        field(AppStateManager::class.java, "initialized").set(AppStateManager, false)
        field(BehaviorTracker::class.java, "prefs").set(BehaviorTracker, null)
        // A load cut off by the end of an earlier test would keep the start's loading view up.
        @Suppress("UNCHECKED_CAST")
        (field(SimplifiedModeSettings::class.java, "_isLoading").get(SimplifiedModeSettings) as MutableState<Boolean>).value = false
        // Logout first clears the earlier test's session, then init reads this test's fresh
        // preferences, so each test starts logged out unless it calls signIn.
        UserSession.logout()
        UserSession.init(app)
        // The login sheet, avatar sheet, update prompt and any pending route are closed through
        // their own calls, so nothing left open by an earlier test shows at this test's launch.
        LoginCoordinator.dismiss()
        AIAvatarCoordinator.complete()
        AppUpdateCoordinator.clearPrompt()
        PushRouter.consume()
    }

    @After
    fun closeActivity() {
        // A background publish still running would post its notification after the activity is gone.
        runCatching { waitUntil(5_000) { PublishNotificationManager.overlayState.value == null } }
        scenario?.close()
    }

    /** Signs in as seeded user [uid] the way LoginViewModel does after a login; answers the session token. */
    fun signIn(uid: Long, profileCompleted: Boolean = true): String {
        // The lock on server.state keeps the new session from racing the server's own handling of
        // that state.
        val token = synchronized(server.state) { server.state.newSession(uid) }
        DalrorelApplication.tokenManager.saveToken(token)
        DalrorelApplication.tokenManager.saveUserId(uid.toString())
        // The user info comes from the server's answer, fetched after the token and uid have been
        // saved; !! fails the test if the answer carries no data.
        val info = runBlocking { DalrorelApplication.apiService.getMyUserInfo() }.data!!
        UserSession.update(token, info)
        AccountManager.addOrUpdateAccount(info, token)
        // With profileCompleted set to false, the uid is left unmarked in
        // UserProfileCompletionStore.
        if (profileCompleted) UserProfileCompletionStore.markCompleted(uid)
        return token
    }

    /**
     * Starts MainActivity. With [privacyAccepted] the consent is saved and the Application starts again as on a
     * later start (onCreate runs initAfterPrivacyConsent); else the consent sheet shows. [launchScreen] sets the
     * server's launch-screen switch.
     */
    fun launch(privacyAccepted: Boolean = true, launchScreen: Boolean = false, intent: Intent? = null): ActivityScenario<MainActivity> {
        // Only one MainActivity is kept, so an earlier one is closed first.
        scenario?.close()
        PrivacyConsentManager.setAccepted(app, privacyAccepted)
        if (privacyAccepted) app.onCreate()
        // The switch is set after onCreate and before the activity starts: 1 means on, 0 means
        // off.
        server.state.launchScreenEnabled = if (launchScreen) 1 else 0
        // setClass changes the caller's intent to target MainActivity, so any link intent can be
        // passed whatever component it named.
        val started = if (intent != null) ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java))
        else ActivityScenario.launch(MainActivity::class.java)
        scenario = started
        // With consent the start loads the simplified-mode switch first; the main screen follows.
        if (privacyAccepted) waitForText(BottomNavItem.HOME.title) else idle()
        return started
    }

    /** Closes MainActivity and starts it again with the session read back from what was persisted. */
    fun restart(): ActivityScenario<MainActivity> {
        scenario?.close()
        // A new process holds no user info in memory.
        @Suppress("UNCHECKED_CAST")
        (field(UserSession::class.java, "userInfo\$delegate").get(UserSession) as MutableState<Any?>).value = null
        UserSession.init(app)
        AccountManager.init(app)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Without consent the restart only idles, because the consent sheet shows instead of the
        // home tab.
        if (PrivacyConsentManager.isAccepted(app)) waitForText(BottomNavItem.HOME.title) else idle()
        return scenario!!
    }

    fun idle() {
        // Runs the main-looper tasks already due, then lets Compose finish pending recomposition
        // and layout.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /**
     * Waits (real time, for server round trips) until [condition] holds, while the main looper and Compose run
     * and their clocks move on (delays and timers of the app come due).
     */
    fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        // Each pass idles, tests the condition, then sleeps 20 ms of real time and moves the app's
        // clocks by 50 ms, so app time runs faster than real time. For example, a 3 s delay in the
        // app comes due after about 60 passes, or about 1.2 s of sleep. With the default 20 s
        // timeout the loop makes at most about 1000 passes.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            // The condition is tested before the deadline, so a condition that holds on the last
            // pass still passes, and a timeout of 0 tests it once.
            if (condition()) return
            // A failure lists the screen texts, showing where the app stopped.
            check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms; on screen: ${screenTexts()}" }
            Thread.sleep(20)
            advance(50)
        }
    }

    /** Moves the app's clocks (main looper and Compose) on by [ms]. */
    fun advance(ms: Long) {
        // Both clocks move by the same amount, and the looper runs every task that comes due
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.mainClock.advanceTimeBy(ms)
    }

    /** The texts on screen (every window), in tree order. */
    fun screenTexts(): List<String> = compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /**
     * Matching is exact unless substring is set. fetchSemanticsNodes returns an empty list instead
     * of failing when nothing matches, which is what lets this poll.
     */
    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) = waitUntil(timeoutMs) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    companion object {
        private lateinit var sharedServer: BackendServer
        /**
         * getDeclaredField only sees fields declared by owner itself, not inherited ones.
         */
        private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

        @JvmStatic
        @BeforeClass
        fun startServer() {
            // BeforeClass runs once per test class, and the guard keeps the first server for the
            // whole JVM.
            if (!::sharedServer.isInitialized) sharedServer = BackendServer().start().also { it.applyToSystemProperties() }
        }
    }
}
