/*
 * Forwards app foreground and background transitions to TapComplianceInternal, calling enterGame
 * when the app is shown and leaveGame when it is hidden.
 */
package com.taptap.sdk.compliance.internal

import android.content.Context
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleCallbacks

internal class AppLifecycleCallback: TapActivityLifecycleCallbacks {

    override fun onForeground(context: Context) {
        TapComplianceInternal.enterGame()
    }

    override fun onBackground(context: Context) {
        TapComplianceInternal.leaveGame()
    }
}
