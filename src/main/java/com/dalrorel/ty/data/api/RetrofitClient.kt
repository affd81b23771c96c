/*
 * Builds and caches three Retrofit instances that send requests through OkHttp with an
 * ApiInterceptor and decode JSON with a lenient Gson using flexible Boolean, Int and Double
 * adapters. init serves the main API, initAi serves the same base URL with 120-second read, write
 * and whole-call limits, and initTesla serves a second host. Each builder creates its instance on
 * the first call and stores it in a private field, so later calls return that instance and ignore
 * the TokenManager and Context passed in. The get…Service methods pick one of these instances and
 * create the requested service interface from it.
 */
package com.dalrorel.ty.data.api

import android.content.Context
import com.google.gson.GsonBuilder
import com.dalrorel.ty.data.FlexibleBooleanAdapter
import com.dalrorel.ty.data.FlexibleDoubleAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.local.TokenManager
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit 客户端单例
 */
object RetrofitClient {

    /**
     * Null until the matching init method first runs; after that, each field holds the instance
     * that every later call returns.
     */
    private var retrofit: Retrofit? = null
    private var aiRetrofit: Retrofit? = null
    private var teslaRetrofit: Retrofit? = null

    fun init(tokenManager: TokenManager, context: Context): Retrofit {
        // A cached instance is returned first, so arguments passed after the first call have no
        // effect on this client.
        retrofit?.let { return it }

        // Adapters are registered for the boxed Boolean, Integer and Double classes, and the same
        // setup is repeated in initAi and initTesla so all three clients decode alike.
        val gson = GsonBuilder()
            .setLenient()
            .registerTypeAdapter(Boolean::class.javaObjectType, FlexibleBooleanAdapter())
            .registerTypeAdapter(Int::class.javaObjectType, FlexibleIntAdapter())
            .registerTypeAdapter(Double::class.javaObjectType, FlexibleDoubleAdapter())
            .create()

        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(ApiInterceptor(tokenManager, context))
            .build()

        // The base URL comes from the system property dalrorel.api.url and falls back to the
        // built-in host when it is unset; initAi reads the same property.
        retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("dalrorel.api.url", "https://api.appvendor.example/"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        return retrofit!!
    }

    /** AI 助手专用客户端：大超时 + callTimeout */
    fun initAi(tokenManager: TokenManager, context: Context): Retrofit {
        aiRetrofit?.let { return it }

        val gson = GsonBuilder()
            .setLenient()
            .registerTypeAdapter(Boolean::class.javaObjectType, FlexibleBooleanAdapter())
            .registerTypeAdapter(Int::class.javaObjectType, FlexibleIntAdapter())
            .registerTypeAdapter(Double::class.javaObjectType, FlexibleDoubleAdapter())
            .create()

        // callTimeout caps the whole call at 120 seconds, including connecting, so a slow response
        // cannot run past it even when each single read finishes within the read timeout.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .callTimeout(120, TimeUnit.SECONDS)
            .addInterceptor(ApiInterceptor(tokenManager, context))
            .build()

        aiRetrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("dalrorel.api.url", "https://api.appvendor.example/"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        return aiRetrofit!!
    }

    /** Tesla API 客户端 */
    fun initTesla(tokenManager: TokenManager, context: Context): Retrofit {
        teslaRetrofit?.let { return it }

        val gson = GsonBuilder()
            .setLenient()
            .registerTypeAdapter(Boolean::class.javaObjectType, FlexibleBooleanAdapter())
            .registerTypeAdapter(Int::class.javaObjectType, FlexibleIntAdapter())
            .registerTypeAdapter(Double::class.javaObjectType, FlexibleDoubleAdapter())
            .create()

        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(ApiInterceptor(tokenManager, context))
            .build()

        // This client reads its own property, dalrorel.gapi.url, so its host can be changed apart
        // from the main API.
        teslaRetrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("dalrorel.gapi.url", "https://gapi.appvendor.example/"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        return teslaRetrofit!!
    }

    /**
     * Each call creates a fresh service proxy, while the Retrofit instance and its OkHttp client
     * behind it stay shared.
     */
    fun getTeslaApiService(tokenManager: TokenManager, context: Context): TeslaApiService {
        return initTesla(tokenManager, context).create(TeslaApiService::class.java)
    }

    /** 获取强类型 ApiService */
    fun getApiService(tokenManager: TokenManager, context: Context): ApiService {
        return init(tokenManager, context).create(ApiService::class.java)
    }

    /** 获取通用接口 WrapApiService */
    fun getWrapApiService(tokenManager: TokenManager, context: Context): WrapApiService {
        return init(tokenManager, context).create(WrapApiService::class.java)
    }

    /** 获取 AI 强类型 ApiService（独立超时客户端） */
    fun getAiApiService(tokenManager: TokenManager, context: Context): ApiService {
        return initAi(tokenManager, context).create(ApiService::class.java)
    }

    /** 获取 AI 通用接口 WrapApiService（独立超时客户端） */
    fun getAiWrapApiService(tokenManager: TokenManager, context: Context): WrapApiService {
        return initAi(tokenManager, context).create(WrapApiService::class.java)
    }

    /** 获取首页模块 API 服务 */
    fun getHomeModuleApiService(tokenManager: TokenManager, context: Context): HomeModuleApiService {
        return init(tokenManager, context).create(HomeModuleApiService::class.java)
    }

    /** 获取管理后台 ApiService */
    fun getAdminApiService(tokenManager: TokenManager, context: Context): AdminApiService {
        return init(tokenManager, context).create(AdminApiService::class.java)
    }
}
