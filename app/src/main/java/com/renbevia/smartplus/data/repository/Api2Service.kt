/*
 * Declares the calls that Retrofit turns into requests against the configured server. Because of
 * the scalars converter, every body arrives as raw text, and the firmware list calls return the
 * full Response so that its status can be checked. Factory_2 is the only way to reach BASE_URL_2.
 */
package com.renbevia.smartplus.data.repository

import com.renbevia.smartplus.BuildConfig
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * The firmware and mesh-config server: the firmware lists of each channel (JSON text, keyed by
 * model), the firmware files, and the mesh config.
 */
interface Api2Service {
    @GET("firmware/mesh.json")
    suspend fun checkFirmwareUpdate(): Response<String>

    @GET("firmware/amazon.json")
    suspend fun checkFirmwareUpdateForAmazon(): Response<String>

    @GET("firmware/homekit.json")
    suspend fun checkFirmwareUpdateForAppleHomeKit(): Response<String>

    @GET("firmware/google.json")
    suspend fun checkFirmwareUpdateForGoogle(): Response<String>

    /**
     * Returns the body alone, so a non-2xx status throws HttpException instead.
     */
    @GET("meshconfig")
    suspend fun getMeshConfig(): String

    @Streaming
    @GET
    suspend fun download(@Url url: String): Response<ResponseBody>

    // Built on each read, so a changed server address in BuildConfig takes effect.
    object Factory {
        val api: Api2Service get() = create(BuildConfig.BASE_URL)
    }

    object Factory_2 {
        val api: Api2Service get() = create(BuildConfig.BASE_URL_2)
    }

    companion object {
        val api: Api2Service get() = Factory.api

        // Read both as the property and as getDownLoadTaskApi(); the JVM name keeps the two apart.
        @get:JvmName("downLoadTaskApi")
        val downLoadTaskApi: Api2Service get() = Factory.api

        fun getDownLoadTaskApi(): Api2Service = downLoadTaskApi

        /**
         * The base URL must end in "/" or Retrofit rejects it; relative paths such as
         * "firmware/mesh.json" are resolved against it.
         */
        private fun create(baseUrl: String): Api2Service = Retrofit.Builder().baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create()).build().create(Api2Service::class.java)
    }
}
