/*
 * Gson fills it from an answer's uri key.
 */
package com.taptap.sdk.update.bean

data class UpdateResult(val uri: String)
