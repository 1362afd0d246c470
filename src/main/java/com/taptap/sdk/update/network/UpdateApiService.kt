/*
 * Declares a Retrofit interface with two suspending GET calls: one fetches update info, the other
 * checks for a forced update.
 */
package com.taptap.sdk.update.network

import com.taptap.sdk.base.network.annotation.Module
import retrofit2.http.GET
import retrofit2.http.Query
import com.taptap.sdk.update.bean.ForceUpdateResult
import com.taptap.sdk.update.bean.UpdateResult

@Module(name = "TapUpdate", version = "4.11.1")
interface UpdateApiService {

    /**
     * Retrofit omits the update_id query parameter when updateId is null.
     */
    @GET("/app/v1/get-uri-by-identifier")
    suspend fun requestUpdateInfo(
        @Query("identifier") packageName: String,
        @Query("taptap_version_code") versionCode: Int,
        @Query("update_id") updateId: String?,
    ): UpdateResult

    /**
     * A leading slash makes Retrofit resolve this path from the base URL's host root.
     */
    @GET("/app/v1/get-latest")
    suspend fun checkForceUpdate(
        @Query("identifier") gamePackageName: String,
        @Query("app_version_code") gameVersion: Int,
    ): ForceUpdateResult
}
