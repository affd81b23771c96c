/*
 * Checks RetrofitClient at the HTTP edge: which token the interceptor sends, how the response
 * envelope decides success, and how loosely typed post fields are read. Every call is answered by
 * the next queued MockWebServer response. takeRequest returns the sent requests in the same order.
 */
package com.dalrorel.ty.data.api

import android.app.Application
import com.dalrorel.ty.data.api.ApiTestSupport.ok
import com.dalrorel.ty.data.local.TokenManager
import com.dalrorel.ty.data.model.ApiException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiClientTest {
    private val server = MockWebServer()
    private lateinit var tokens: TokenManager
    private lateinit var api: ApiService

    @Before
    fun setUp() {
        server.start()
        val app = RuntimeEnvironment.getApplication()
        tokens = TokenManager(app)
        api = ApiTestSupport.apiService(server, tokens, app)
    }

    @After
    fun tearDown() {
        ApiTestSupport.reset()
        server.shutdown()
    }

    @Test
    fun interceptorSendsSessionTokenOrTheOverride() = runBlocking {
        tokens.saveToken("session-t")
        // This raw body uses code and msg with a string status and a "0" flag. It is still read as
        // success, with success false.
        server.enqueue(MockResponse().setBody("""{"code":"200","msg":"ok","data":{"success":"0"}}"""))
        repeat(3) { server.enqueue(ok("{}")) }

        // A null authToken falls back to the saved session token and a non-empty one replaces it.
        // An empty one sends no Authorization at all, and so does null once the tokens are
        // cleared.
        val first = api.reportAppState(authToken = null, isActive = 1)
        api.reportAppState(authToken = "other-t", isActive = 0)
        api.reportAppState(authToken = "", isActive = 0)
        tokens.clear()
        api.reportAppState(authToken = null, isActive = 1)

        assertTrue(first.isSuccess)
        assertEquals(false, first.data?.success)
        val session = server.takeRequest()
        assertEquals("Bearer session-t", session.getHeader("Authorization"))
        // reportAppState sends its flag form-encoded in the body.
        assertEquals("is_active=1", session.body.readUtf8())
        val override = server.takeRequest()
        assertEquals("Bearer other-t", override.getHeader("Authorization"))
        // Only the Authorization header reaches the server; no override header does.
        assertNull(override.getHeader("X-TY-Authorization-Override"))
        assertNull(server.takeRequest().getHeader("Authorization"))
        assertNull(server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun envelopeStatusDecidesSuccessAndErrors() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"status":2011,"message":"登录已失效"}"""))
        server.enqueue(ok("null"))
        server.enqueue(MockResponse().setResponseCode(401).setBody("{}"))

        val expired = api.getMyUserInfo()
        assertFalse(expired.isSuccess)
        // A non-200 status makes getDataOrThrow throw ApiException carrying the envelope's status
        // and message.
        val error = assertThrows(ApiException::class.java) { expired.getDataOrThrow() }
        assertEquals(2011, error.code)
        assertEquals("登录已失效", error.message)
        val empty = api.getMyUserInfo()
        // A 200 envelope with null data also throws, with code -1.
        assertEquals(-1, assertThrows(ApiException::class.java) { empty.getDataOrThrow() }.code)
        // An HTTP 401 is not wrapped: the call itself throws Retrofit's HttpException.
        assertEquals(401, (runCatching { api.getMyUserInfo() }.exceptionOrNull() as HttpException).code())
    }

    @Test
    fun postDetailReadsLooselyTypedFields() = runBlocking {
        server.enqueue(
            ok(
                """{"data":{"pid":"9","content":["第一段"," ","第二段"],"imgsrc":"c.jpg",
                "imgpack":"[{\"src\":\"a.jpg\"},{\"url\":\"\"},\"b.jpg\"]","uid":3,"uname":"u","avatar":"",
                "ctime":"1704164645","islike":"abc","distance":"1.5","item_type":"home_activity","aid":"7","title":"周末自驾"}}"""
            )
        )

        val post = api.fetchPostDetail(9).data?.data!!

        // The post id goes out as the pid query parameter.
        assertEquals("pid=9", server.takeRequest().requestUrl?.query)
        // The content array is joined with 、 once the blank entry is dropped.
        assertEquals("第一段、第二段", post.content)
        // imgpack, a JSON string, takes objects with src, skips the empty url and accepts bare
        // names. imgsrc adds nothing to the list.
        assertEquals(listOf("a.jpg", "b.jpg"), post.images?.map { it.src })
        // The numeric string becomes a Long, the non-numeric islike becomes 0, and distance is
        // read from text.
        assertEquals(1704164645L, post.createTime)
        assertEquals(0, post.isLike)
        assertEquals(1.5, post.distance!!, 0.0)
        // item_type home_activity gives the post an activity item built from aid and title.
        val activity = post.feedActivityItem!!
        assertEquals(7L, activity.aid)
        assertEquals("周末自驾", activity.title)
    }
}
