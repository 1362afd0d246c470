package com.taptap.sdk.core

import org.json.JSONObject

/**
 * One purchase, as sent in a `charge` event.
 */
class TapTapPurchasedEvent(
    val orderId: String,
    val productName: String,
    val amount: Long,
    val currencyType: String,
    val paymentMethod: String,
    val properties: JSONObject?,
)
