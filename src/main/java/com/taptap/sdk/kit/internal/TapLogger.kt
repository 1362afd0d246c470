/*
 * Passes messages straight to android.util.Log at info or error level, with an optional throwable.
 */
package com.taptap.sdk.kit.internal

import android.util.Log

/**
 * The SDK's log, on top of logcat.
 */
object TapLogger {

    @JvmStatic
    fun logi(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    @JvmStatic
    fun loge(tag: String, msg: String, throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
    }
}
