/*
 * Keeps a running play-time total. enterGame starts a clock from elapsed realtime unless one
 * already runs, and leaveGame adds the time since then and stops it. init hands the lifecycle
 * callback to the dispatcher.
 */
package com.taptap.sdk.compliance.internal

import android.content.Context
import android.os.SystemClock
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleDispatcher
import com.taptap.sdk.kit.internal.TapLogger

/**
 * Compliance play time: the clock runs while the game is in the foreground.
 */
internal object TapComplianceInternal {

    private const val TAG = "TapCompliance"
    private val lifecycleCallback = AppLifecycleCallback()
    private var enteredAt: Long? = null

    /** Milliseconds played in all, not counting a clock that still runs. */
    var playTime = 0L
        private set

    fun init(context: Context) {
        TapActivityLifecycleDispatcher.register(context, lifecycleCallback)
    }

    @Synchronized
    fun enterGame() {
        if (enteredAt == null) enteredAt = SystemClock.elapsedRealtime()
        TapLogger.logi(TAG, "enter game")
    }

    @Synchronized
    fun leaveGame() {
        // Entering at 10,000 ms and leaving at 70,000 ms adds 60,000; leaving with no clock
        // running adds nothing.
        enteredAt?.let { playTime += SystemClock.elapsedRealtime() - it }
        enteredAt = null
        TapLogger.logi(TAG, "leave game, play time ${playTime}ms")
    }
}
