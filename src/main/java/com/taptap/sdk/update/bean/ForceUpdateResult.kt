/*
 * Gson fills it from the force-update answer, using the @SerializedName names as keys.
 */
package com.taptap.sdk.update.bean

import com.google.gson.annotations.SerializedName

data class ForceUpdateResult(
    @SerializedName("latest_version_code") val latestVersionCode: Int,
    @SerializedName("force_update") val forceUpdate: Boolean,
)
