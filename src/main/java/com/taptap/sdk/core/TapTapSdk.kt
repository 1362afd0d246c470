/*
 * init must come first, because TapTapEvent reads context and TapNetwork reads its Retrofit.
 * Within init, context is set before the compliance setup, which receives it.
 */
package com.taptap.sdk.core

import android.content.Context
import com.taptap.sdk.base.network.TapNetwork
import com.taptap.sdk.compliance.internal.TapComplianceInternal

/**
 * The SDK's start: the game calls [init] once, before anything else.
 */
object TapTapSdk {

    lateinit var context: Context
        private set

    /**
     * @param serverUrl the server base URL, ending with a slash
     */
    @JvmStatic
    fun init(context: Context, serverUrl: String) {
        this.context = context.applicationContext
        TapNetwork.init(serverUrl)
        TapComplianceInternal.init(this.context)
    }
}
