package com.dorrotro.mobile_sdk.data.remote.service

import com.dorrotro.mobile_sdk.data.model.Config

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path

/** The consent server's APIs, made over one OkHttp client for the base URL given at creation. */
class ServiceGenerator private constructor(baseUrl: String) {
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient())
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val dorrotroApi: DorrotroApi = retrofit.create(DorrotroApi::class.java)
    val gdprMappingsApiService: GdprMappingsApiService = retrofit.create(GdprMappingsApiService::class.java)

    companion object {
        /** The generator in use; each create replaces it. */
        private var instance: ServiceGenerator? = null

        @JvmStatic
        @Synchronized
        fun create(baseUrl: String): ServiceGenerator = ServiceGenerator(baseUrl).also { instance = it }
    }
}

interface DorrotroApi {
    @GET("{customerId}/{configId}/config.json")
    fun getConfig(@Path("customerId") customerId: String, @Path("configId") configId: String): Call<Config>
}

interface GdprMappingsApiService {
    /** A JSON object keyed by lower-case country code, each entry with gdprApplies. */
    @GET("gdpr-mappings.json")
    fun getGdprMappings(): Call<ResponseBody>
}
