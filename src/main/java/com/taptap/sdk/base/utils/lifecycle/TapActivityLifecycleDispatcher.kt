/*
 * Turns Android's per-activity start and stop calls into app-wide foreground and background calls.
 * These go to every registered callback in the order the callbacks were added. The count of
 * started activities is reset whenever the dispatcher hooks a new application.
 */
package com.taptap.sdk.base.utils.lifecycle

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

/**
 * Counts the app's started activities: the first start is the app's foreground, the last stop its
 * background. A switch between two activities of the app is neither.
 */
object TapActivityLifecycleDispatcher : Application.ActivityLifecycleCallbacks {

    /**
     * A set: adding the same callback twice keeps one entry, which is called once.
     */
    private val callbacks = LinkedHashSet<TapActivityLifecycleCallbacks>()
    private var application: Application? = null
    private var started = 0

    /** Registers the dispatcher on the context's application, once, and adds [callback]. */
    @Synchronized
    fun register(context: Context, callback: TapActivityLifecycleCallbacks) {
        val app = context.applicationContext as Application
        if (app !== application) {
            app.registerActivityLifecycleCallbacks(this)
            application = app
            started = 0
        }
        callbacks.add(callback)
    }

    override fun onActivityStarted(activity: Activity) {
        // Compares the count before the increment: when A starts and then B, only A's start finds
        // 0.
        if (started++ == 0) callbacks.forEach { it.onForeground(activity) }
    }

    override fun onActivityStopped(activity: Activity) {
        // Decrements first: stopping A and then B goes from 2 to 1 to 0, so only B's stop reports
        // background.
        if (--started == 0) callbacks.forEach { it.onBackground(activity) }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
