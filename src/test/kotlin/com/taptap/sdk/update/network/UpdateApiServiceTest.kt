/*
 * Points the SDK at a mock server and checks the request paths and queries that UpdateApiService
 * sends. It also checks how Gson reads the answers into the result classes.
 */
package com.taptap.sdk.update.network

import com.taptap.sdk.base.network.TapNetwork
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.update.bean.ForceUpdateResult
import com.taptap.sdk.update.bean.UpdateResult
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdateApiServiceTest {

    private val server = MockWebServer()
    private lateinit var service: UpdateApiService

    @Before
    fun setUp() {
        server.start()
        // A base URL with a path: the requests still go to the host root.
        TapTapSdk.init(RuntimeEnvironment.getApplication(), server.url("/sdk/v1/").toString())
        // Built on the Retrofit that init just made, so it uses this server.
        service = TapNetwork.create(UpdateApiService::class.java)
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun requestUpdateInfo() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"uri":"app://a"}"""))
        // Two answers are queued, and the server hands them out in order, one per request.
        server.enqueue(MockResponse().setBody("""{"uri":"app://b"}"""))
        assertEquals(UpdateResult("app://a"), service.requestUpdateInfo("com.game", 300, "u9"))
        // takeRequest returns requests in the order they arrived, so this is the first call's
        // path.
        assertEquals(
            "/app/v1/get-uri-by-identifier?identifier=com.game&taptap_version_code=300&update_id=u9",
            server.takeRequest().path,
        )
        // The test expects a null update id to drop the update_id parameter from the query.
        assertEquals(UpdateResult("app://b"), service.requestUpdateInfo("com.game", 300, null))
        assertEquals("/app/v1/get-uri-by-identifier?identifier=com.game&taptap_version_code=300", server.takeRequest().path)
    }

    @Test
    fun checkForceUpdate() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"latest_version_code":12,"force_update":true}"""))
        // The answer's snake_case keys reach the fields through @SerializedName, and data class
        // equality compares both values.
        assertEquals(ForceUpdateResult(12, true), service.checkForceUpdate("com.game", 11))
        assertEquals("/app/v1/get-latest?identifier=com.game&app_version_code=11", server.takeRequest().path)
    }
}
