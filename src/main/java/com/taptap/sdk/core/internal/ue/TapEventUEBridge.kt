/*
 * Exposes the event SDK to the engine's native side as static methods that take plain strings,
 * turn them into the values TapTapEvent expects, make one TapTapEvent call and return a JSON text
 * reply. Every public method except getDeviceId works the same way: it logs entry to logcat,
 * checks its arguments and returns an error reply on the first failure, and otherwise calls
 * TapTapEvent and returns {"success":true}, logging the reply on the way out. Exceptions raised
 * inside a method become {"success":false,"message":...} through two catch blocks. Property text
 * goes through safeToJson, which turns malformed JSON into null rather than an error. The object
 * holds no state of its own beyond the log tag; registerDynamicProperties leaves TapTapEvent a
 * callback that reaches back into native code later.
 */
package com.taptap.sdk.core.internal.ue

import android.util.Log
import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.core.TapTapPurchasedEvent
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallbackProxy
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.jvm.JvmStatic

/**
 * Tap Event UE Bridge - UE 引擎接口层
 *
 * 提供统一的静态接口供 UE 引擎调用，支持:
 * - 用户管理: setUserID, clearUser, getDeviceId
 * - 事件记录: logEvent, logDeviceLoginEvent
 * - 设置管理: deviceInitialize, deviceUpdate, deviceAdd, userInitialize, userUpdate, userAdd, addCommonProperty, addCommonProperties
 * - 清理方法: clearCommonProperty, clearCommonProperties, clearAllCommonProperties
 * - 付费事件: logPurchasedEvent
 * - OAID 设置: setOAID
 * - 动态属性: registerDynamicProperties
 *
 * 所有方法均返回字符串类型
 */
object TapEventUEBridge {

    /**
     * The same tag is used for the direct logcat trace lines and for TapLogger, so one filter on
     * it shows both the entry/exit trace and the error logs.
     */
    private const val TAG = "TapEventUEBridge"

    // ============== 用户相关 ==============

    /**
     * 设置用户 ID
     *
     * @param userId 用户标识
     * @return 成功或错误信息的 JSON 字符串
     */
    @JvmStatic
    fun setUserID(userId: String): String {
        // The if/else is an expression, and the chosen reply goes through also for the exit log,
        // so the error and success branches are logged alike before being returned.
        return try {
            Log.i(TAG, ">>> Executing: setUserID")
            // Only the empty string is rejected. A user id made of spaces, such as " ", passes and
            // is forwarded unchanged, whereas logEvent rejects blank names.
            if (userId.isEmpty()) {
                createErrorResponse("UserId is empty")
            } else {
                // Only the user id is passed here; the two-argument overload below is the one that
                // carries properties.
                TapTapEvent.setUserId(userId)
                TapLogger.logi(TAG, "User ID set: $userId")
                createSuccessResponse()
            }.also { Log.i(TAG, "<<< setUserID completed: $it") }
        } catch (e: JSONException) {
            // JSONException extends Exception, so this branch must come before the general one for
            // JSON failures to get their own "JSON parse error: " prefix. This method parses
            // nothing itself, so the branch is reached only if the called code throws one.
            Log.i(TAG, "!!! setUserID JSON error: ${e.message}")
            TapLogger.loge(TAG, "setUserID JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            // Any other exception ends here. Because e.message may be null, the reply can read
            // "Error: null".
            Log.i(TAG, "!!! setUserID error: ${e.message}")
            TapLogger.loge(TAG, "setUserID error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * 设置用户 ID（带属性）
     *
     * @param userId 用户标识
     * @param propertiesJson 属性 JSON 字符串
     * @return 成功或错误信息的 JSON 字符串
     */
    @JvmStatic
    fun setUserID(userId: String, propertiesJson: String): String {
        return try {
            Log.i(TAG, ">>> Executing: setUserID")
            // The check is the same as in the one-argument overload: only "" is refused, and
            // whitespace ids are accepted.
            if (userId.isEmpty()) {
                createErrorResponse("UserId is empty")
            } else {
                // safeToJson catches its own JSONException, so malformed property text becomes
                // null here and never reaches the JSON catch below. The user id is then set
                // without properties and success is still reported. Example: "{bad" gives null
                // properties and {"success":true}.
                val properties = safeToJson(propertiesJson)
                TapTapEvent.setUserId(userId, properties)
                TapLogger.logi(TAG, "User ID set with properties: $userId")
                createSuccessResponse()
            }.also { Log.i(TAG, "<<< setUserID completed: $it") }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! setUserID JSON error: ${e.message}")
            TapLogger.loge(TAG, "setUserID JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! setUserID error: ${e.message}")
            TapLogger.loge(TAG, "setUserID error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * 清除用户信息
     *
     * @return 成功或错误信息的 JSON 字符串
     */
    @JvmStatic
    fun clearUser(): String {
        return try {
            Log.i(TAG, ">>> Executing: clearUser")
            // There is nothing to validate, so the reply is success unless TapTapEvent.clearUser
            // throws.
            TapTapEvent.clearUser()
            TapLogger.logi(TAG, "User cleared")
            createSuccessResponse().also { Log.i(TAG, "<<< clearUser completed: $it") }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! clearUser JSON error: ${e.message}")
            TapLogger.loge(TAG, "clearUser JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! clearUser error: ${e.message}")
            TapLogger.loge(TAG, "clearUser error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * 获取设备 ID
     *
     * @return 设备 ID 字符串
     */
    @JvmStatic
    fun getDeviceId(): String {
        // Unlike the other public methods, this one returns the id itself rather than a JSON
        // reply, and it writes no entry or exit logcat lines.
        return try {
            // A null id becomes "", so callers always receive a non-null String. The same "" comes
            // back when an exception is caught, which means an empty result cannot tell the two
            // cases apart.
            val deviceId = TapTapEvent.getDeviceId() ?: ""
            TapLogger.logi(TAG, "Device ID: $deviceId")
            deviceId
        } catch (e: Exception) {
            TapLogger.loge(TAG, "getDeviceId error: ${e.message}", e)
            ""
        }
    }

    // ============== 事件记录 ==============

    /**
     * 记录自定义事件
     *
     * @param name 事件名称
     * @param propertiesJson 事件属性 JSON 字符串
     * @return 成功或错误信息的 JSON 字符串
     */
    @JvmStatic
    fun logEvent(name: String, propertiesJson: String?): String {
        return try {
            Log.i(TAG, ">>> Executing: logEvent")
            // isBlank rejects both "" and all-whitespace names such as "  ", which would get past
            // the isEmpty check used by setUserID.
            if (name.isBlank()) {
                createErrorResponse("Event name is empty")
            } else {
                // A null argument skips parsing, and a malformed one is turned into null by
                // safeToJson. In both cases the event is logged with no properties and success is
                // reported.
                val properties = propertiesJson?.let { safeToJson(it) }
                TapTapEvent.logEvent(name, properties)
                TapLogger.logi(TAG, "Event logged: $name")
                createSuccessResponse()
            }.also { Log.i(TAG, "<<< logEvent completed: $it") }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! logEvent JSON error: ${e.message}")
            TapLogger.loge(TAG, "logEvent JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! logEvent error: ${e.message}")
            TapLogger.loge(TAG, "logEvent error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * 记录设备登录事件
     *
     * @return 成功或错误信息的 JSON 字符串
     */
    @JvmStatic
    fun logDeviceLoginEvent(): String {
        return try {
            Log.i(TAG, ">>> Executing: logDeviceLoginEvent")
            // No input is checked; the reply depends only on whether
            // TapTapEvent.logDeviceLoginEvent throws.
            TapTapEvent.logDeviceLoginEvent()
            TapLogger.logi(TAG, "Device login event logged")
            createSuccessResponse().also { Log.i(TAG, "<<< logDeviceLoginEvent completed: $it") }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! logDeviceLoginEvent JSON error: ${e.message}")
            TapLogger.loge(TAG, "logDeviceLoginEvent JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! logDeviceLoginEvent error: ${e.message}")
            TapLogger.loge(TAG, "logDeviceLoginEvent error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    // ============== 设备设置 ==============

    /**
     * 设备初始化设置
     *
     * @param propertiesJson 设备属性 JSON 字符串
     * @return 成功或错误信息的 JSON 字符串
     */
    @JvmStatic
    fun deviceInitialize(propertiesJson: String?): String {
        return try {
            Log.i(TAG, ">>> Executing: deviceInitialize")
            // Null text and unparseable text both become null properties, which are passed on as
            // they are. This method reports success either way unless the call throws.
            val properties = propertiesJson?.let { safeToJson(it) }
            TapTapEvent.deviceInitialize(properties)
            TapLogger.logi(TAG, "Device initialized")
            createSuccessResponse().also { Log.i(TAG, "<<< deviceInitialize completed: $it") }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! deviceInitialize JSON error: ${e.message}")
            TapLogger.loge(TAG, "deviceInitialize JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! deviceInitialize error: ${e.message}")
            TapLogger.loge(TAG, "deviceInitialize error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * 设备更新
     *
     * @param propertiesJson 设备属性 JSON 字符串
     * @return 成功或错误信息的 JSON 字符串
     */
    @JvmStatic
    fun deviceUpdate(propertiesJson: String?): String {
        return try {
            Log.i(TAG, ">>> Executing: deviceUpdate")
            // The null handling matches deviceInitialize: a null or malformed string reaches
            // deviceUpdate as null.
            val properties = propertiesJson?.let { safeToJson(it) }
            TapTapEvent.deviceUpdate(properties)
            TapLogger.logi(TAG, "Device updated")
            createSuccessResponse().also { Log.i(TAG, "<<< deviceUpdate completed: $it") }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! deviceUpdate JSON error: ${e.message}")
            TapLogger.loge(TAG, "deviceUpdate JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! deviceUpdate error: ${e.message}")
            TapLogger.loge(TAG, "deviceUpdate error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * 设备属性累加
     *
     * @param propertiesJson 设备属性 JSON 字符串
     * @return 成功或错误信息的 JSON 字符串
     */
    @JvmStatic
    fun deviceAdd(propertiesJson: String?): String {
        return try {
            Log.i(TAG, ">>> Executing: deviceAdd")
            // A null or malformed string reaches deviceAdd as null, and the reply is still success
            // if the call returns normally.
            val properties = propertiesJson?.let { safeToJson(it) }
            TapTapEvent.deviceAdd(properties)
            TapLogger.logi(TAG, "Device properties added")
            createSuccessResponse().also { Log.i(TAG, "<<< deviceAdd completed: $it") }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! deviceAdd JSON error: ${e.message}")
            TapLogger.loge(TAG, "deviceAdd JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! deviceAdd error: ${e.message}")
            TapLogger.loge(TAG, "deviceAdd error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    // ============== 用户设置 ==============

    /**
     * 用户初始化设置
     *
     * @param propertiesJson 用户属性 JSON 字符串
     * @return 成功或错误信息的 JSON 字符串
     */
    @JvmStatic
    fun userInitialize(propertiesJson: String?): String {
        return try {
            Log.i(TAG, ">>> Executing: userInitialize")
            // As in the device methods, bad property text is not reported as an error; it is
            // passed on as null.
            val properties = propertiesJson?.let { safeToJson(it) }
            TapTapEvent.userInitialize(properties)
            TapLogger.logi(TAG, "User initialized")
            createSuccessResponse().also { Log.i(TAG, "<<< userInitialize completed: $it") }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! userInitialize JSON error: ${e.message}")
            TapLogger.loge(TAG, "userInitialize JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! userInitialize error: ${e.message}")
            TapLogger.loge(TAG, "userInitialize error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * 用户更新
     *
     * @param propertiesJson 用户属性 JSON 字符串
     * @return 成功或错误信息的 JSON 字符串
     */
    @JvmStatic
    fun userUpdate(propertiesJson: String?): String {
        return try {
            Log.i(TAG, ">>> Executing: userUpdate")
            // Null or malformed text becomes null properties for userUpdate, without an error
            // reply.
            val properties = propertiesJson?.let { safeToJson(it) }
            TapTapEvent.userUpdate(properties)
            TapLogger.logi(TAG, "User updated")
            createSuccessResponse().also { Log.i(TAG, "<<< userUpdate completed: $it") }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! userUpdate JSON error: ${e.message}")
            TapLogger.loge(TAG, "userUpdate JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! userUpdate error: ${e.message}")
            TapLogger.loge(TAG, "userUpdate error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * 用户属性累加
     *
     * @param propertiesJson 用户属性 JSON 字符串
     * @return 成功或错误信息的 JSON 字符串
     */
    @JvmStatic
    fun userAdd(propertiesJson: String?): String {
        return try {
            Log.i(TAG, ">>> Executing: userAdd")
            // Null or malformed text becomes null properties for userAdd, without an error reply.
            val properties = propertiesJson?.let { safeToJson(it) }
            TapTapEvent.userAdd(properties)
            TapLogger.logi(TAG, "User properties added")
            createSuccessResponse().also { Log.i(TAG, "<<< userAdd completed: $it") }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! userAdd JSON error: ${e.message}")
            TapLogger.loge(TAG, "userAdd JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! userAdd error: ${e.message}")
            TapLogger.loge(TAG, "userAdd error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    // ============== 公共属性 ==============

    /**
     * 添加单个公共属性
     *
     * @param key 属性键
     * @param value 属性值
     * @return 成功或错误信息的 JSON 字符串
     */
    @JvmStatic
    fun addCommonProperty(key: String?, value: String?): String {
        return try {
            Log.i(TAG, ">>> Executing: addCommonProperty")
            // isNullOrBlank rejects null, "" and whitespace. After this check the compiler treats
            // key as non-null, which lets it go straight into addCommon.
            if (key.isNullOrBlank()) {
                createErrorResponse("Key is empty")
            } else if (value == null) {
                createErrorResponse("Value is null")
            } else {
                // The key and the value both reach addCommon as strings; no number or boolean
                // typing is attempted here.
                TapTapEvent.addCommon(key, value)
                TapLogger.logi(TAG, "Common property added: $key = $value")
                createSuccessResponse()
            }.also { Log.i(TAG, "<<< addCommonProperty completed: $it") }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! addCommonProperty JSON error: ${e.message}")
            TapLogger.loge(TAG, "addCommonProperty JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! addCommonProperty error: ${e.message}")
            TapLogger.loge(TAG, "addCommonProperty error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * 添加公共属性（批量）
     *
     * @param propertiesJson 属性 JSON 字符串
     * @return 成功或错误信息的 JSON 字符串
     */
    @JvmStatic
    fun addCommonProperties(propertiesJson: String?): String {
        return try {
            Log.i(TAG, ">>> Executing: addCommonProperties")
            // Unlike the user and device methods, a null result is an error here. Both a null
            // argument and malformed text such as "{bad" give "Invalid properties JSON", while
            // "{}" parses to an empty object and reports success.
            val properties = propertiesJson?.let { safeToJson(it) }
            // The if/else is a single expression, and the .also on its closing line applies to
            // whichever reply it produces.
            if (properties != null) {
                TapTapEvent.addCommon(properties)
                TapLogger.logi(TAG, "Common properties added")
                createSuccessResponse()
            } else {
                createErrorResponse("Invalid properties JSON")
            }
                .also { Log.i(TAG, "<<< addCommonProperties completed: $it") }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! addCommonProperties JSON error: ${e.message}")
            TapLogger.loge(TAG, "addCommonProperties JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! addCommonProperties error: ${e.message}")
            TapLogger.loge(TAG, "addCommonProperties error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    // ============== 清理方法 ==============

    /**
     * 清理单个公共属性
     *
     * @param key 属性键
     * @return 成功或错误信息的 JSON 字符串
     */
    @JvmStatic
    fun clearCommonProperty(key: String?): String {
        return try {
            Log.i(TAG, ">>> Executing: clearCommonProperty")
            // Null, empty and whitespace keys are refused before anything is cleared.
            if (key.isNullOrBlank()) {
                createErrorResponse("Key is empty")
            } else {
                // The single key goes to the same vararg clearCommonProperties that the list
                // variant uses, as an array of one.
                TapTapEvent.clearCommonProperties(key)
                TapLogger.logi(TAG, "Common property cleared: $key")
                createSuccessResponse()
            }.also { Log.i(TAG, "<<< clearCommonProperty completed: $it") }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! clearCommonProperty JSON error: ${e.message}")
            TapLogger.loge(TAG, "clearCommonProperty JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! clearCommonProperty error: ${e.message}")
            TapLogger.loge(TAG, "clearCommonProperty error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * 清理多个公共属性
     *
     * @param keysJson 属性键数组 JSON 字符串
     * @return 成功或错误信息的 JSON 字符串
     */
    @JvmStatic
    fun clearCommonProperties(keysJson: String?): String {
        return try {
            Log.i(TAG, ">>> Executing: clearCommonProperties")
            // Null, "" and whitespace are rejected before parsing; any other text must be a JSON
            // array.
            if (keysJson.isNullOrBlank()) {
                createErrorResponse("Keys JSON is empty")
            } else {
                // Text that is not a JSON array, such as {"a":1}, makes this constructor throw
                // JSONException, which the first catch reports as "JSON parse error: ...".
                val jsonArray = JSONArray(keysJson)
                val keys = mutableListOf<String>()
                // Keys are copied in array order, and duplicates are kept. Example:
                // ["level","vip"] gives a list of two. "[]" gives an empty list, which still
                // reaches the clear call with no keys and reports success.
                for (i in 0 until jsonArray.length()) {
                    keys.add(jsonArray.getString(i))
                }
                // The spread operator passes the list as the vararg arguments. The count logged
                // next is the number of array elements.
                TapTapEvent.clearCommonProperties(*keys.toTypedArray())
                TapLogger.logi(TAG, "Common properties cleared: ${keys.size} keys")
                createSuccessResponse()
            }.also { Log.i(TAG, "<<< clearCommonProperties completed: $it") }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! clearCommonProperties JSON error: ${e.message}")
            TapLogger.loge(TAG, "clearCommonProperties JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! clearCommonProperties error: ${e.message}")
            TapLogger.loge(TAG, "clearCommonProperties error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * 清理所有公共属性
     *
     * @return 成功或错误信息的 JSON 字符串
     */
    @JvmStatic
    fun clearAllCommonProperties(): String {
        return try {
            Log.i(TAG, ">>> Executing: clearAllCommonProperties")
            // There are no arguments, so success is reported unless the call throws.
            TapTapEvent.clearAllCommonProperties()
            TapLogger.logi(TAG, "All common properties cleared")
            createSuccessResponse().also { Log.i(TAG, "<<< clearAllCommonProperties completed: $it") }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! clearAllCommonProperties JSON error: ${e.message}")
            TapLogger.loge(TAG, "clearAllCommonProperties JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! clearAllCommonProperties error: ${e.message}")
            TapLogger.loge(TAG, "clearAllCommonProperties error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    // ============== 付费事件 ==============

    /**
     * 记录付费事件
     *
     * @param orderJson 订单信息 JSON 字符串，包含：
     *   - orderId: 订单标识
     *   - productName: 商品名称
     *   - amount: 金额
     *   - currencyType: 币种
     *   - paymentMethod: 支付方式
     *   - properties: 自定义属性 JSON
     * @return 成功或错误信息的 JSON 字符串
     */
    @JvmStatic
    fun logPurchasedEvent(orderJson: String?): String {
        return try {
            Log.i(TAG, ">>> Executing: logPurchasedEvent")
            // Empty or blank text is refused here with its own message, before JSONObject would
            // throw on it.
            if (orderJson.isNullOrBlank()) {
                createErrorResponse("Order JSON is empty")
            } else {
                // Malformed order text throws at this point and is reported by the JSON catch. The
                // reads after it use opt getters, which do not throw when a key is absent.
                val json = JSONObject(orderJson)
                // optString returns "" for a missing key, so a missing orderId or productName is
                // caught by the isBlank checks below. currencyType and paymentMethod are not
                // checked and go on as "" when absent.
                val orderId = json.optString("orderId")
                val productName = json.optString("productName")
                // The -1 fallback stands for a missing or non-numeric amount, so it fails the
                // amount < 0 test together with real negative values, while 0 passes. Example:
                // {"orderId":"o1","productName":"gem","amount":600} gives amount 600 with empty
                // currency and payment strings.
                val amount = json.optLong("amount", -1L)
                val currencyType = json.optString("currencyType")
                val paymentMethod = json.optString("paymentMethod")
                // Because the fallback is null, a missing "properties" key yields null and the
                // event is built without properties.
                val propertiesStr = json.optString("properties", null)

                // The checks run in this order and stop at the first failure, so an order missing
                // both its id and its product name reports only "OrderID is empty".
                if (orderId.isBlank()) {
                    createErrorResponse("OrderID is empty")
                } else if (productName.isBlank()) {
                    createErrorResponse("ProductName is empty")
                } else if (amount < 0) {
                    createErrorResponse("Amount is negative or missing")
                } else {
                    // Unparseable properties text becomes null through safeToJson and does not
                    // make the purchase fail.
                    val properties = propertiesStr?.let { safeToJson(it) }
                    // The arguments are positional, so their order must match the
                    // TapTapPurchasedEvent constructor's parameters.
                    val event = TapTapPurchasedEvent(
                        orderId,
                        productName,
                        amount,
                        currencyType,
                        paymentMethod,
                        properties
                    )
                    TapTapEvent.logPurchasedEvent(event)
                    TapLogger.logi(TAG, "Purchase event logged: $orderId, $productName, $amount")
                    createSuccessResponse()
                }
            }.also { Log.i(TAG, "<<< logPurchasedEvent completed: $it") }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! logPurchasedEvent JSON error: ${e.message}")
            TapLogger.loge(TAG, "logPurchasedEvent JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! logPurchasedEvent error: ${e.message}")
            TapLogger.loge(TAG, "logPurchasedEvent error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    // ============== OAID 设置 ==============

    /**
     * 设置 OAID
     *
     * @param oaid oaid 值
     * @return 成功或错误信息的 JSON 字符串
     */
    @JvmStatic
    fun setOAID(oaid: String?): String {
        return try {
            Log.i(TAG, ">>> Executing: setOAID")
            // Null and blank values are refused; any other value is forwarded exactly as given,
            // with no trimming.
            if (oaid.isNullOrBlank()) {
                createErrorResponse("OAID is empty")
            } else {
                TapTapEvent.setOAID(oaid)
                TapLogger.logi(TAG, "OAID set: $oaid")
                createSuccessResponse()
            }.also { Log.i(TAG, "<<< setOAID completed: $it") }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! setOAID JSON error: ${e.message}")
            TapLogger.loge(TAG, "setOAID JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! setOAID error: ${e.message}")
            TapLogger.loge(TAG, "setOAID error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    // ============== 动态属性 ==============

    /**
     * 注册动态属性回调
     *
     * 回调会桥接到 C++ 层获取动态属性。
     *
     * @return 成功或错误信息的 JSON 字符串
     */
    @JvmStatic
    fun registerDynamicProperties(): String {
        return try {
            Log.i(TAG, ">>> Executing: registerDynamicProperties")
            // The anonymous object is handed to TapTapEvent. This method never calls
            // getDynamicProperties itself, so its success reply says nothing about whether the
            // native side will answer.
            TapTapEvent.registerDynamicProperties(object :
                TapTapEvent.TapEventDynamicProperties {
                // Each call asks native code for a fresh JSON string, and nothing is cached in
                // this object, so successive calls can return different values.
                override fun getDynamicProperties(): JSONObject? {
                    return try {
                        val propsStr =
                            EngineBridgeCallbackProxy.nativeGetDynamicProperties()
                        TapLogger.logi(TAG, "getDynamicProperties from C++: $propsStr")
                        // Missing or malformed text makes this constructor throw, and the catch
                        // below turns any such exception into null.
                        JSONObject(propsStr)
                    } catch (e: Exception) {
                        // The failure is logged without the exception object and then swallowed,
                        // so the caller receives null properties and the registration itself is
                        // unaffected.
                        TapLogger.loge(TAG, "getDynamicProperties error: ${e.message}")
                        null
                    }
                }
            })
            TapLogger.logi(TAG, "registerDynamicProperties registered successfully")
            createSuccessResponse()
                .also { Log.i(TAG, "<<< registerDynamicProperties completed: $it") }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! registerDynamicProperties JSON error: ${e.message}")
            TapLogger.loge(TAG, "registerDynamicProperties JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! registerDynamicProperties error: ${e.message}")
            TapLogger.loge(TAG, "registerDynamicProperties error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    // ============== TapEvent 专用方法 ==============

    /**
     * 安全执行方法，捕获异常并返回错误响应
     */
    private fun safeExecute(methodName: String, block: () -> String): String {
        return try {
            Log.i(TAG, ">>> Executing: $methodName")
            block().also { Log.i(TAG, "<<< $methodName completed: $it") }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! $methodName JSON error: ${e.message}")
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! $methodName error: ${e.message}")
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * 创建成功响应
     */
    private fun createSuccessResponse(data: Any? = null): String {
        // With no argument the reply is the fixed {"success":true}, which is the form every
        // success path in this object returns.
        return if (data == null) {
            """{"success":true}"""
        } else {
            """{"success":true,"data":"$data"}"""
        }
    }

    /**
     * 创建错误响应
     */
    private fun createErrorResponse(message: String): String {
        // The message is quoted as a JSON string, so quotes, backslashes and line breaks are
        // escaped. For example, the message bad "x" gives {"success":false,"message":"bad \"x\""}.
        return """{"success":false,"message":${JSONObject.quote(message)}}"""
    }

    /**
     * 安全解析 JSON 字符串为 JSONObject
     */
    private fun safeToJson(json: String): JSONObject? {
        // Only JSONException is caught. The result is null for any text that is not a JSON object,
        // such as "[1,2]" or "{bad", so callers cannot tell malformed text apart from a null
        // argument.
        return try {
            JSONObject(json)
        } catch (e: JSONException) {
            // The exception's text goes to the error log, and the caller sees only the null
            // result.
            TapLogger.loge(TAG, "safeToJson error = $e")
            null
        }
    }
}
