package com.oblebex.rider.repo.network.mapbox

import com.oblebex.rider.utils.LogHelper
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitInstance {
    private const val BASE_URL = "https://api.mapbox.com/"
    private const val TAG = "RetrofitInstance"

    // Initialize and configure Retrofit
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient())
            .build()
    }

    // Lazy initialization of MapboxApi instance
    val mapboxApi: MapBoxApi by lazy {
        retrofit.create(MapBoxApi::class.java)
    }

    // Function to configure OkHttpClient with logging interceptor
    private fun okHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(HttpLoggingInterceptor {
                // Every log line, including full bodies at the BODY level below, goes through
                // LogHelper under TAG.
                LogHelper.logd(TAG, it)
            }.apply {
                // Set logging level to BODY to log the request and response bodies
                level(HttpLoggingInterceptor.Level.BODY)
            })
            .build()
    }
}
