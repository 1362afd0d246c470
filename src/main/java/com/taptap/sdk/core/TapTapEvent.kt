/*
 * Builds every event into finished JSON text on the caller's thread and hands only the posting to
 * one background thread. Posts therefore leave in call order, and later changes to the user, OAID
 * or common properties never reach events already queued. Track events carry common, dynamic and
 * their own properties, while the six device and user operations carry only their own. A failed
 * post is logged and its event dropped.
 */
package com.taptap.sdk.core

import android.content.Context
import com.taptap.sdk.base.network.TapNetwork
import com.taptap.sdk.kit.internal.TapLogger
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Event tracking: `track` events and user and device property operations, each posted as one
 * JSON object to `<server>event` on one background thread, in call order.
 */
object TapTapEvent {

    /**
     * Supplies properties that are read again for every `track` event.
     */
    interface TapEventDynamicProperties {
        /**
         * Asked on the caller's thread at every track call; a null answer adds nothing.
         */
        fun getDynamicProperties(): JSONObject?
    }

    private const val TAG = "TapTapEvent"
    private const val PREFS = "tap_event"
    private const val KEY_DEVICE_ID = "device_id"

    private val sender = Executors.newSingleThreadExecutor()
    /**
     * Replaced by a new object on a merge or a clear-all, and changed in place by a single add or
     * a key removal.
     */
    private var commonProperties = JSONObject()
    private var dynamicProperties: TapEventDynamicProperties? = null
    private var userId: String? = null
    private var oaid: String? = null

    /** Sets the user that later events carry, and logs a `user_login` event for it. */
    fun setUserId(userId: String, properties: JSONObject? = null) {
        this.userId = userId
        // The user is set first, so the login event already carries it.
        track("user_login", properties)
    }

    fun clearUser() {
        userId = null
    }

    /** A random id, made on the first call and kept from then on. */
    @Synchronized
    fun getDeviceId(): String {
        // Reads TapTapSdk.context, so it throws until TapTapSdk.init has set it; every event calls
        // this.
        val prefs = TapTapSdk.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }
    }

    fun logEvent(name: String, properties: JSONObject?) = track(name, properties)

    fun logDeviceLoginEvent() = track("device_login", null)

    fun logPurchasedEvent(event: TapTapPurchasedEvent) {
        val order = JSONObject()
            .put("order_id", event.orderId)
            .put("product", event.productName)
            .put("amount", event.amount)
            .put("currency_type", event.currencyType)
            .put("payment", event.paymentMethod)
        // The order fields go first and the purchase's own properties after, so a property named
        // amount replaces the order's amount.
        track("charge", merge(order, event.properties))
    }

    /**
     * Property operations skip common and dynamic properties; merge only copies the given object.
     */
    fun deviceInitialize(properties: JSONObject?) = send("device_initialize", null, merge(properties))

    fun deviceUpdate(properties: JSONObject?) = send("device_update", null, merge(properties))

    fun deviceAdd(properties: JSONObject?) = send("device_add", null, merge(properties))

    fun userInitialize(properties: JSONObject?) = send("user_initialize", null, merge(properties))

    fun userUpdate(properties: JSONObject?) = send("user_update", null, merge(properties))

    fun userAdd(properties: JSONObject?) = send("user_add", null, merge(properties))

    fun addCommon(key: String, value: String) {
        commonProperties.put(key, value)
    }

    fun addCommon(properties: JSONObject) {
        commonProperties = merge(commonProperties, properties)
    }

    fun clearCommonProperties(vararg keys: String) {
        keys.forEach { commonProperties.remove(it) }
    }

    fun clearAllCommonProperties() {
        commonProperties = JSONObject()
    }

    fun setOAID(oaid: String) {
        this.oaid = oaid
    }

    fun registerDynamicProperties(dynamicProperties: TapEventDynamicProperties) {
        this.dynamicProperties = dynamicProperties
    }

    /** Common, then dynamic, then the call's own properties: a later one wins on a clash. */
    private fun track(name: String, properties: JSONObject?) =
        send("track", name, merge(commonProperties, dynamicProperties?.getDynamicProperties(), properties))

    private fun merge(vararg sources: JSONObject?) = JSONObject().apply {
        // Copies keys one by one into a fresh top-level object, so a key in a later source
        // overwrites the earlier value.
        sources.filterNotNull().forEach { source -> source.keys().forEach { put(it, source.get(it)) } }
    }

    private fun send(type: String, name: String?, properties: JSONObject) {
        // A null value leaves its key out.
        val event = JSONObject()
            .put("type", type)
            .put("name", name)
            .put("device_id", getDeviceId())
            .put("user_id", userId)
            .put("oaid", oaid)
            .put("time", System.currentTimeMillis())
            .put("properties", properties)
            .toString()
        sender.execute {
            try {
                TapNetwork.post("event", event)
            } catch (e: Exception) {
                // The event is not retried; the queue goes on with the next one.
                TapLogger.loge(TAG, "dropped $type ${name ?: ""}: ${e.message}", e)
            }
        }
    }
}
