package com.oblebex.rider.repo.network

import com.oblebex.rider.model.GlobalValue
import com.oblebex.rider.utils.Constant
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

/**
 * Retrofit services on the backend at the base URL of the settings, with the session token on each request.
 */
object ApiClient {
    const val SUCCESS = "0"

    private val httpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request().newBuilder()
        if (GlobalValue.userToken.isNotEmpty()) request.header("token", GlobalValue.userToken)
        chain.proceed(request.build())
    }.build()

    private var retrofit: Retrofit? = null

    fun <S> create(service: Class<S>): S {
        val baseUrl = Constant.baseUrl
        val current = retrofit?.takeIf { it.baseUrl().toString() == baseUrl }
            ?: Retrofit.Builder().baseUrl(baseUrl).client(httpClient)
                .addConverterFactory(GsonConverterFactory.create()).build().also { retrofit = it }
        return current.create(service)
    }

    /** Runs one call: its data on success; a [CustomException] for a backend error or an unreachable backend. */
    suspend fun <T> request(call: suspend () -> BaseResponse<T>): T? {
        val response = try {
            call()
        } catch (e: IOException) {
            throw CustomException(null, e.message ?: "")
        }
        if (response.code != SUCCESS) throw CustomException(response.code, response.msg ?: "")
        return response.data
    }
}
