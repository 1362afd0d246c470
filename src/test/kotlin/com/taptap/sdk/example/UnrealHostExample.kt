/*
 * Does the Unreal Engine game's part, which is not rebuilt here: starts the SDK, answers the
 * native dynamic properties from its own game state, and calls every bridge method once.
 *
 * Run against the server stand-in:
 * mvn -q test -Dtest=UnrealHostExample -Dtap.server=http://127.0.0.1:8080/
 */
package com.taptap.sdk.example

import android.app.Activity
import com.taptap.sdk.base.network.TapNetwork
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.internal.ue.TapEventUEBridge
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallbackProxy
import com.taptap.sdk.update.network.UpdateApiService
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Shadowing the native method needs its package instrumented. The shadow here answers from Game
 * rather than from a fixed string.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [UnrealHostExample.NativeSide::class],
    instrumentedPackages = ["com.taptap.sdk.kit.internal.enginebridge"],
)
class UnrealHostExample {

    /** The game's state, which the native side reports as dynamic properties. */
    object Game {
        /**
         * Read at each dynamic-properties call, so changing these before an event changes what
         * that event carries.
         */
        var level = 1
        var gold = 0
    }

    /** The engine's C++ side of EngineBridgeCallbackProxy. */
    @Implements(EngineBridgeCallbackProxy::class)
    class NativeSide {
        companion object {
            /**
             * Builds a fresh JSON object string per call, for example {"level":4,"gold":250} after
             * the changes below.
             */
            @JvmStatic
            @Implementation
            fun nativeGetDynamicProperties(): String? =
                JSONObject().put("level", Game.level).put("gold", Game.gold).toString()
        }
    }

    /**
     * Prints each bridge method with the JSON answer it gave.
     */
    private fun call(method: String, result: String) = println("$method -> $result")

    @Test
    fun run() {
        // Routes android.util.Log output, and so TapLogger's, to the console.
        ShadowLog.stream = System.out
        // The server comes from the tap.server system property and defaults to local port 8080.
        TapTapSdk.init(RuntimeEnvironment.getApplication(), System.getProperty("tap.server", "http://127.0.0.1:8080/"))
        val bridge = TapEventUEBridge

        call("getDeviceId", bridge.getDeviceId())
        call("registerDynamicProperties", bridge.registerDynamicProperties())
        call("setOAID", bridge.setOAID("oaid-example-42"))
        call("setUserID", bridge.setUserID("player-1"))
        // A second login for the same user sends another user_login event, this time with
        // properties.
        call("setUserID", bridge.setUserID("player-1", """{"name":"Aria","server":"eu-1"}"""))
        call("addCommonProperty", bridge.addCommonProperty("channel", "example-store"))
        call("addCommonProperties", bridge.addCommonProperties("""{"build":"1.0.3","platform":"android"}"""))
        call("logDeviceLoginEvent", bridge.logDeviceLoginEvent())
        // The next track event reports level 4 and gold 250 through the engine's dynamic
        // properties.
        Game.level = 4
        Game.gold = 250
        call("logEvent", bridge.logEvent("level_up", """{"from":3,"to":4}"""))
        call("deviceInitialize", bridge.deviceInitialize("""{"gpu":"mali"}"""))
        call("deviceUpdate", bridge.deviceUpdate("""{"ram_gb":8}"""))
        call("deviceAdd", bridge.deviceAdd("""{"launches":1}"""))
        call("userInitialize", bridge.userInitialize("""{"first_level":1}"""))
        // Reads Game.level now, so the operation carries 4.
        call("userUpdate", bridge.userUpdate("""{"level":${Game.level}}"""))
        call("userAdd", bridge.userAdd("""{"gold":${Game.gold}}"""))
        call(
            "logPurchasedEvent",
            bridge.logPurchasedEvent(
                """{"orderId":"order-77","productName":"gold_pack","amount":600,"currencyType":"EUR",
                "paymentMethod":"card","properties":{"store_page":"offers"}}""",
            ),
        )
        // After this clear and the next, platform is the only common property left on after_clear,
        // beside whatever the engine reports.
        call("clearCommonProperty", bridge.clearCommonProperty("channel"))
        call("clearCommonProperties", bridge.clearCommonProperties("""["build"]"""))
        call("logEvent", bridge.logEvent("after_clear", null))
        call("clearAllCommonProperties", bridge.clearAllCommonProperties())
        call("clearUser", bridge.clearUser())
        // With the user cleared, this event has no user_id.
        call("logEvent", bridge.logEvent("after_logout", null))
        call("getDeviceId", bridge.getDeviceId())

        // Starting and stopping the only activity makes the dispatcher report foreground and then,
        // three simulated minutes later, background.
        val activity = Robolectric.buildActivity(Activity::class.java).create().start()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3))
        activity.stop()

        // A service built on the SDK's Retrofit, so its requests go to the same server.
        val update = TapNetwork.create(UpdateApiService::class.java)
        runBlocking {
            println("requestUpdateInfo -> ${update.requestUpdateInfo("com.example.ue.game", 300, "upd-5")}")
            println("checkForceUpdate -> ${update.checkForceUpdate("com.example.ue.game", 118)}")
        }
        // Events are still posted by the SDK's background sender, and this pause gives the queued
        // posts time to go out before the run ends.
        Thread.sleep(1000)
    }
}
