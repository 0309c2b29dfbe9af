package com.renbevia.smartplus.data.repository

import com.renbevia.smartplus.BuildConfig
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.GET

/** The firmware and mesh-config server (BuildConfig.BASE_URL). */
interface Api2Service {
    @GET("meshconfig")
    suspend fun getMeshConfig(): String

    companion object {
        val api: Api2Service
            get() = Retrofit.Builder().baseUrl(BuildConfig.BASE_URL).addConverterFactory(ScalarsConverterFactory.create())
                .build().create(Api2Service::class.java)
    }
}
