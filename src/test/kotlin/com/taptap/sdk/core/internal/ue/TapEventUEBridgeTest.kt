/*
 * Checks how TapEventUEBridge turns string arguments into TapTapEvent calls, through its answers
 * and the posts a local mock server receives. Each bridge call answers a JSON string, which the
 * tests expect to be the success object or a refusal with a message. The engine's native
 * properties call is replaced by a shadow whose answer each test can set. next() reads the posts
 * in the order that the SDK's single sender thread sends them.
 */
package com.taptap.sdk.core.internal.ue

import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallbackProxy
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.json.JSONObject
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.TimeUnit

/**
 * Robolectric shadows only instrumented classes. Listing the enginebridge package lets
 * ShadowEngine replace the external method, which would otherwise find no native library loaded.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [TapEventUEBridgeTest.ShadowEngine::class],
    instrumentedPackages = ["com.taptap.sdk.kit.internal.enginebridge"],
)
class TapEventUEBridgeTest {

    /** The engine's native side. */
    @Implements(EngineBridgeCallbackProxy::class)
    class ShadowEngine {
        companion object {
            /**
             * Static, so a test sets it before the event it should shape; setUp puts back an empty
             * object.
             */
            var properties: String? = "{}"

            @JvmStatic
            @Implementation
            fun nativeGetDynamicProperties(): String? = properties
        }
    }

    private val ok = """{"success":true}"""
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // With the queue empty, every request gets the default MockResponse, a 200 with an empty
        // body, so posts succeed without enqueued answers.
        server.dispatcher = QueueDispatcher().apply { setFailFast(MockResponse()) }
        server.start()
        // The server is on a new port for each test, so init runs again and points the network at
        // it.
        TapTapSdk.init(RuntimeEnvironment.getApplication(), server.url("/").toString())
        // The SDK's state lives as long as the process, which these tests share.
        TapEventUEBridge.clearUser()
        TapEventUEBridge.clearAllCommonProperties()
        // Dynamic properties stay registered once a test registers them, so an empty engine answer
        // keeps them from adding anything here.
        ShadowEngine.properties = "{}"
    }

    @After
    fun tearDown() = server.shutdown()

    private fun next(): JSONObject {
        // Waits up to 5 s; a missing post gives null, and the !! then fails the test.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST /event", "${request.method} ${request.path}")
        return JSONObject(request.body.readUtf8())
    }

    private fun JSONObject.props() = getJSONObject("properties")

    @Test
    fun setUserIdLogsUserLoginAndLaterEventsCarryTheUser() {
        assertEquals(ok, TapEventUEBridge.setUserID("u1"))
        next().let {
            assertEquals("track user_login u1", "${it["type"]} ${it["name"]} ${it["user_id"]}")
        }
        assertEquals(ok, TapEventUEBridge.setUserID("u2", """{"level":3}"""))
        next().let {
            assertEquals("user_login u2", "${it["name"]} ${it["user_id"]}")
            assertEquals(3, it.props().getInt("level"))
        }
        TapEventUEBridge.logDeviceLoginEvent()
        // The user set by the last login stays on the events that follow.
        assertEquals("u2", next().getString("user_id"))
    }

    @Test
    fun clearUserDropsTheUserFromLaterEvents() {
        TapEventUEBridge.setUserID("u1")
        next()
        assertEquals(ok, TapEventUEBridge.clearUser())
        TapEventUEBridge.logEvent("after", null)
        // JSONObject.put with a null user_id removes the key, so it is absent.
        assertFalse(next().has("user_id"))
    }

    @Test
    fun deviceIdIsKeptAndCarriedByEvents() {
        val id = TapEventUEBridge.getDeviceId()
        assertTrue(id.isNotEmpty())
        // Asked twice, the id is the same, read back from preferences.
        assertEquals(id, TapEventUEBridge.getDeviceId())
        TapEventUEBridge.logEvent("e", null)
        assertEquals(id, next().getString("device_id"))
    }

    @Test
    fun logEventSendsANamedTrackEvent() {
        assertEquals(ok, TapEventUEBridge.logEvent("level_up", """{"level":5}"""))
        val event = next()
        assertEquals("track level_up", "${event["type"]} ${event["name"]}")
        assertEquals(5, event.props().getInt("level"))
        assertTrue(event.getLong("time") > 0)
    }

    @Test
    fun logDeviceLoginEventSendsDeviceLogin() {
        assertEquals(ok, TapEventUEBridge.logDeviceLoginEvent())
        assertEquals("track device_login", next().let { "${it["type"]} ${it["name"]}" })
    }

    private fun assertOperations(vararg operations: Pair<String, (String) -> String>) {
        // This common property must not show up in the operations' properties below, which proves
        // that they skip common ones.
        TapEventUEBridge.addCommonProperty("channel", "store")
        for ((type, call) in operations) {
            assertEquals(ok, call("""{"coins":2}"""))
            val event = next()
            assertEquals(type, event.getString("type"))
            // Property operations have no name, and a null name leaves the key out.
            assertFalse(event.has("name"))
            // Only the call's own properties, no common ones.
            assertEquals("""{"coins":2}""", event.props().toString())
        }
    }

    @Test
    fun devicePropertyOperations() = assertOperations(
        "device_initialize" to TapEventUEBridge::deviceInitialize,
        "device_update" to TapEventUEBridge::deviceUpdate,
        "device_add" to TapEventUEBridge::deviceAdd,
    )

    @Test
    fun userPropertyOperations() = assertOperations(
        "user_initialize" to TapEventUEBridge::userInitialize,
        "user_update" to TapEventUEBridge::userUpdate,
        "user_add" to TapEventUEBridge::userAdd,
    )

    @Test
    fun commonPropertiesReachLaterTrackEvents() {
        assertEquals(ok, TapEventUEBridge.addCommonProperty("channel", "store"))
        assertEquals(ok, TapEventUEBridge.addCommonProperties("""{"vip":true}"""))
        TapEventUEBridge.logEvent("e", """{"x":1}""")
        // The single common pair and the merged object both reach the track event alongside its
        // own x.
        assertEquals("store true 1", next().props().let { "${it["channel"]} ${it["vip"]} ${it["x"]}" })
    }

    @Test
    fun clearedCommonPropertiesLeaveLaterEvents() {
        TapEventUEBridge.addCommonProperties("""{"a":1,"b":2,"c":3,"d":4}""")
        assertEquals(ok, TapEventUEBridge.clearCommonProperty("a"))
        TapEventUEBridge.logEvent("e", null)
        // Sorted, so the check doesn't depend on key order.
        assertEquals(listOf("b", "c", "d"), next().props().keys().asSequence().sorted().toList())
        // Several keys are cleared with one JSON array string.
        assertEquals(ok, TapEventUEBridge.clearCommonProperties("""["b","c"]"""))
        TapEventUEBridge.logEvent("e", null)
        assertEquals(listOf("d"), next().props().keys().asSequence().toList())
        assertEquals(ok, TapEventUEBridge.clearAllCommonProperties())
        TapEventUEBridge.logEvent("e", null)
        assertEquals(0, next().props().length())
    }

    @Test
    fun purchaseSendsChargeWithTheOrder() {
        val order = """{"orderId":"o1","productName":"gems","amount":600,"currencyType":"CNY",
            "paymentMethod":"wechat","properties":{"server":"s1"}}"""
        assertEquals(ok, TapEventUEBridge.logPurchasedEvent(order))
        val event = next()
        assertEquals("charge", event.getString("name"))
        // The bridge's camelCase order keys arrive under the snake_case names TapTapEvent uses,
        // with the purchase's own properties after them.
        assertEquals(
            """{"order_id":"o1","product":"gems","amount":600,"currency_type":"CNY","payment":"wechat","server":"s1"}""",
            event.props().toString(),
        )
    }

    @Test
    fun oaidReachesLaterEvents() {
        assertEquals(ok, TapEventUEBridge.setOAID("oaid-1"))
        TapEventUEBridge.logEvent("e", null)
        assertEquals("oaid-1", next().getString("oaid"))
    }

    @Test
    fun dynamicPropertiesAreAskedForEachEventAndMergedInOrder() {
        TapEventUEBridge.addCommonProperty("level", "common")
        assertEquals(ok, TapEventUEBridge.registerDynamicProperties())
        ShadowEngine.properties = """{"level":7,"hp":10}"""
        TapEventUEBridge.logEvent("e", """{"hp":1}""")
        // The common level is overwritten by the engine's 7, and the engine's hp 10 by the call's
        // hp 1.
        assertEquals("7 1", next().props().let { "${it["level"]} ${it["hp"]}" })
        ShadowEngine.properties = """{"level":8}"""
        TapEventUEBridge.logEvent("e", null)
        // The engine is asked again for each event, so its new level 8 shows.
        assertEquals(8, next().props().getInt("level"))
        // An answer that is no JSON object leaves the dynamic properties out, not the event.
        ShadowEngine.properties = "oops"
        assertEquals(ok, TapEventUEBridge.logEvent("e", null))
        assertEquals("common", next().props().getString("level"))
    }

    /**
     * The expected text stops after the message without a closing quote, so an answer may add more
     * after it, as the cut-input case below does.
     */
    private fun assertRefused(message: String, answer: String) =
        assertTrue(answer, answer.startsWith("""{"success":false,"message":"$message"""))

    @Test
    fun refusedInputsAnswerFalseAndSendNothing() {
        assertRefused("UserId is empty", TapEventUEBridge.setUserID(""))
        assertRefused("UserId is empty", TapEventUEBridge.setUserID("", "{}"))
        assertRefused("Event name is empty", TapEventUEBridge.logEvent(" ", null))
        assertRefused("Key is empty", TapEventUEBridge.addCommonProperty(" ", "v"))
        assertRefused("Value is null", TapEventUEBridge.addCommonProperty("k", null))
        assertRefused("Invalid properties JSON", TapEventUEBridge.addCommonProperties("{oops"))
        assertRefused("Key is empty", TapEventUEBridge.clearCommonProperty(""))
        assertRefused("Keys JSON is empty", TapEventUEBridge.clearCommonProperties(" "))
        // Valid JSON, but an object where an array of keys is expected.
        assertRefused("JSON parse error", TapEventUEBridge.clearCommonProperties("""{"a":1}"""))
        assertRefused("OAID is empty", TapEventUEBridge.setOAID(" "))
        // A cut JSON array holding a newline and backslashes. The refusal must still be valid
        // JSON, escape the newline and end its message with the input as given.
        val cut = "[\"saves\",\n\"C:\\games\\"
        val answer = TapEventUEBridge.clearCommonProperties(cut)
        assertFalse(answer, answer.contains('\n'))
        assertTrue(answer, JSONObject(answer).getString("message").endsWith(cut))
        // If any refused call above had posted, next() would return that post instead of this
        // marker. The marker also shows that no user and no common properties were set.
        TapEventUEBridge.logEvent("marker", null)
        val event = next()
        assertEquals("marker", event.getString("name"))
        assertFalse(event.has("user_id"))
        assertEquals(0, event.props().length())
    }

    @Test
    fun badOrdersAreRefused() {
        assertRefused("Order JSON is empty", TapEventUEBridge.logPurchasedEvent(null))
        assertRefused("JSON parse error", TapEventUEBridge.logPurchasedEvent("{oops"))
        val orders = mapOf(
            """{"productName":"gems","amount":6}""" to "OrderID is empty",
            """{"orderId":"o1","productName":" ","amount":6}""" to "ProductName is empty",
            """{"orderId":"o1","productName":"gems"}""" to "Amount is negative or missing",
        )
        for ((order, message) in orders) assertRefused(message, TapEventUEBridge.logPurchasedEvent(order))
        // Amount 0 counts as not negative, and currency and payment may be missing, so this order
        // is sent.
        TapEventUEBridge.logPurchasedEvent("""{"orderId":"o2","productName":"gems","amount":0}""")
        assertEquals("o2", next().props().getString("order_id"))
    }
}
