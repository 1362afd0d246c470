/*
 * Receives the dispatcher's app-wide foreground and background turns, each with the activity
 * concerned.
 */
package com.taptap.sdk.base.utils.lifecycle

import android.content.Context

/**
 * The app as a whole coming to the foreground or going to the background.
 */
interface TapActivityLifecycleCallbacks {

    fun onForeground(context: Context)

    fun onBackground(context: Context)
}
