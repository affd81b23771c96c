/*
 * Declares the Retrofit endpoints behind the home screen. Suspend GET calls fetch module
 * preferences, group and vehicle recommendations, banners, custom content slots, display config
 * and nearby users. Form-encoded POST calls send dismissals, badge clears, preference changes and
 * module interactions. Every call returns its result wrapped in ApiResponse, and because each is a
 * suspend function it must be called from a coroutine. For the nearby-users call, Retrofit leaves
 * out any query parameter passed as null, so the location and filter can each be omitted.
 */
package com.dalrorel.ty.data.api

import com.dalrorel.ty.data.model.ApiResponse
import com.dalrorel.ty.data.model.EmptyResponse
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface HomeModuleApiService {

    /**
     * Takes no parameters and returns the module preferences as a list of UserModulePreference.
     */
    @GET("api/v1/ai/home/public/modules")
    suspend fun getUserModules(): ApiResponse<List<UserModulePreference>>

    /** 首页玩乐小队推荐 */
    @GET("api/v1/ai/home/public/group-recommendations")
    suspend fun getGroupRecommendations(): ApiResponse<List<GroupRecommendation>>

    /** 首页车控工具轮播 */
    @GET("api/v1/ai/home/public/vehicle-control-banners")
    suspend fun getVehicleControlBanners(): ApiResponse<List<VehicleControlBanner>>

    /** 首页单个自定义内容：按 slot_key 拉取 */
    @GET("api/v1/ai/home/public/custom-content-slot")
    suspend fun getCustomContentSlot(
        @Query("slot_key") slotKey: String
    ): ApiResponse<CustomContentSlotResponse>

    /** 屏蔽单条自定义内容 */
    @FormUrlEncoded
    @POST("api/v1/ai/home/public/custom-content-dismiss")
    suspend fun dismissCustomContentItem(@FieldMap params: Map<String, String>): ApiResponse<CustomContentSimpleResponse>

    /** 清除自定义内容模块角标 */
    @FormUrlEncoded
    @POST("api/v1/ai/home/public/custom-content-clear-badge")
    suspend fun clearCustomContentBadge(@FieldMap params: Map<String, String>): ApiResponse<CustomContentSimpleResponse>

    /** 获取单个轮播详情 */
    @GET("api/v1/ai/home/public/vehicle-control-banner-detail")
    suspend fun getVehicleControlBannerDetail(
        @Query("id") id: Int
    ): ApiResponse<VehicleControlBannerDetailResponse>

    /** 首页车控工具板块 */
    @GET("api/v1/ai/home/public/vehicle-tools")
    suspend fun getVehicleTools(): ApiResponse<List<VehicleToolRecommendation>>

    /** 获取首页模块显示配置 */
    @GET("api/v1/ai/system/home-module-display-config")
    suspend fun getHomeModuleDisplayConfig(): ApiResponse<HomeModuleDisplayConfig>

    /** 获取附近用户：支持位置参数和 filter_config */
    @GET("api/v1/ai/home/public/nearby-users")
    suspend fun getNearbyUsers(
        @Query("latitude") latitude: Double? = null,
        @Query("longitude") longitude: Double? = null,
        @Query("filter_config") filterParams: String? = null
    ): ApiResponse<List<NearbyUser>>

    /**
     * Each map entry becomes one key=value form field, so callers must turn values into strings
     * and pick the keys themselves; the reply carries only an EmptyResponse.
     */
    @FormUrlEncoded
    @POST("api/v1/ai/user-setting/home-module-preference")
    suspend fun updateUserModulePreference(@FieldMap params: Map<String, String>): ApiResponse<EmptyResponse>

    /** 记录首页模块交互 */
    @FormUrlEncoded
    @POST("api/v1/ai/user-setting/home-module-interaction")
    suspend fun recordModuleInteraction(@FieldMap params: Map<String, String>): ApiResponse<EmptyResponse>
}
