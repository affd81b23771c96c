/*
 * Declares the admin back-office HTTP endpoints as Retrofit suspend functions, so each call runs
 * inside a coroutine and returns the parsed response body. The endpoints cover group-buy products,
 * launch screens, app version updates, simplified mode, custom content, vehicle-control banners,
 * vehicle tools, user activity and behavior analytics. Most calls return ApiResponse wrapping a
 * typed payload, while some group-buy calls return raw Gson JsonObject or JsonElement that the
 * caller must parse. Writes send either a typed JSON @Body or a @FormUrlEncoded @FieldMap whose
 * keys become form field names, so callers must match the encoding each endpoint declares.
 */
package com.dalrorel.ty.data.api

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.dalrorel.ty.data.model.ApiResponse
import com.dalrorel.ty.data.model.EmptyResponse
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 管理员API服务接口
 */
interface AdminApiService {

    /**
     * 获取拼车管理商品列表
     * GET /api/v1/admin/groupbuy/groupbuy-list
     */
    @GET("/api/v1/admin/groupbuy/groupbuy-list")
    suspend fun getAdminGroupBuyListRaw(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20,
        @Query("search") search: String = "",
        @Query("sort") sort: String = "newest"
    ): JsonObject

    @GET("/api/v1/admin/system/launch-configs")
    suspend fun getLaunchConfigs(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20,
        @Query("enabled") enabled: Int? = null,
        @Query("is_ad") isAd: Int? = null
    ): ApiResponse<AdminLaunchListResponse>

    /**
     * The request object is serialized as the JSON body, unlike the delete call below, which sends
     * form fields.
     */
    @POST("/api/v1/admin/system/launch-config-create")
    suspend fun createLaunchConfig(
        @Body request: AdminLaunchConfigRequest
    ): ApiResponse<AdminLaunchCreateResponse>

    /**
     * This takes a separate update request type from create, also sent as a JSON body.
     */
    @POST("/api/v1/admin/system/launch-config-update")
    suspend fun updateLaunchConfig(
        @Body request: AdminLaunchUpdateRequest
    ): ApiResponse<AdminLaunchSimpleResponse>

    /**
     * Every map entry becomes one form field, so the caller chooses the field names and values
     * that identify the config to delete.
     */
    @FormUrlEncoded
    @POST("/api/v1/admin/system/launch-config-delete")
    suspend fun deleteLaunchConfig(
        @FieldMap params: Map<String, String>
    ): ApiResponse<AdminLaunchSimpleResponse>

    /**
     * Setting platform or isEnabled adds that filter, and leaving either null omits its parameter
     * from the query.
     */
    @GET("/api/v1/admin/system/app-version-updates")
    suspend fun getAppVersionUpdates(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20,
        @Query("platform") platform: String? = null,
        @Query("is_enabled") isEnabled: Int? = null
    ): ApiResponse<AdminVersionUpdateListResponse>

    /**
     * Creating a version update uses form fields rather than a JSON body, so every value must
     * already be turned into a string in the map.
     */
    @FormUrlEncoded
    @POST("/api/v1/admin/system/app-version-update-create")
    suspend fun createAppVersionUpdate(
        @FieldMap params: Map<String, String>
    ): ApiResponse<AdminVersionUpdateCreateResponse>

    /**
     * Edit and delete both return AdminSimpleResponse, so the caller has to reload the list to see
     * the new state.
     */
    @FormUrlEncoded
    @POST("/api/v1/admin/system/app-version-update-edit")
    suspend fun updateAppVersionUpdate(
        @FieldMap params: Map<String, String>
    ): ApiResponse<AdminSimpleResponse>

    /**
     * The caller supplies the form fields that pick the version record to delete.
     */
    @FormUrlEncoded
    @POST("/api/v1/admin/system/app-version-update-delete")
    suspend fun deleteAppVersionUpdate(
        @FieldMap params: Map<String, String>
    ): ApiResponse<AdminSimpleResponse>

    /**
     * The same path serves the read here and the write below, told apart only by the HTTP method.
     */
    @GET("/api/v1/admin/system/launch-screen-enabled")
    suspend fun getLaunchScreenEnabled(): ApiResponse<LaunchScreenEnabledResponse>

    /**
     * The response uses the same type as the GET, so the caller can take the saved state from it
     * without another read.
     */
    @POST("/api/v1/admin/system/launch-screen-enabled")
    suspend fun setLaunchScreenEnabled(
        @Body request: LaunchScreenEnabledRequest
    ): ApiResponse<LaunchScreenEnabledResponse>

    /**
     * With projectCode null the parameter is omitted from the query.
     */
    @GET("/api/v1/admin/system/simplified-mode-enabled")
    suspend fun getSimplifiedModeEnabled(
        @Query("project_code") projectCode: String? = null
    ): ApiResponse<SimplifiedModeEnabledResponse>

    /**
     * This follows the GET and POST pair used for the launch screen switch, with a JSON body.
     */
    @POST("/api/v1/admin/system/simplified-mode-enabled")
    suspend fun setSimplifiedModeEnabled(
        @Body request: SimplifiedModeEnabledRequest
    ): ApiResponse<SimplifiedModeEnabledResponse>

    /**
     * All three filters are optional, and any left null is omitted from the query.
     */
    @GET("/api/v1/admin/system/simplified-mode-config")
    suspend fun getSimplifiedModeConfig(
        @Query("project_code") projectCode: String? = null,
        @Query("platform") platform: String? = null,
        @Query("app_version") appVersion: String? = null
    ): ApiResponse<SimplifiedModeProjectConfig>

    /**
     * Saving returns the whole project config, so the caller can redraw from the response.
     */
    @FormUrlEncoded
    @POST("/api/v1/admin/system/simplified-mode-rule-save")
    suspend fun saveSimplifiedModeRule(
        @FieldMap params: Map<String, String>
    ): ApiResponse<SimplifiedModeProjectConfig>

    /**
     * Deleting a rule also returns the full project config as it stands after the change.
     */
    @FormUrlEncoded
    @POST("/api/v1/admin/system/simplified-mode-rule-delete")
    suspend fun deleteSimplifiedModeRule(
        @FieldMap params: Map<String, String>
    ): ApiResponse<SimplifiedModeProjectConfig>

    /**
     * This takes no parameters and returns every slot in one response.
     */
    @GET("/api/v1/admin/system/custom-content-slots")
    suspend fun getCustomContentSlots(): ApiResponse<CustomContentSlotsAdminResponse>

    /**
     * Saving returns the detail of the saved slot.
     */
    @POST("/api/v1/admin/system/custom-content-slot-save")
    suspend fun saveCustomContentSlot(
        @Body request: CustomContentSlotSaveRequest
    ): ApiResponse<CustomContentSlotDetailResponse>

    /**
     * The default page size is 100, larger than the other list calls here, so one page usually
     * covers all components.
     */
    @GET("/api/v1/admin/system/custom-content-components")
    suspend fun getCustomContentComponents(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 100
    ): ApiResponse<CustomContentComponentAdminListResponse>

    /**
     * The id is a required Int and has no default.
     */
    @GET("/api/v1/admin/system/custom-content-component-detail")
    suspend fun getCustomContentComponentDetail(
        @Query("id") id: Int
    ): ApiResponse<CustomContentComponentDetailResponse>

    /**
     * The request is sent as a JSON body, and the saved component detail comes back.
     */
    @POST("/api/v1/admin/system/custom-content-component-save")
    suspend fun saveCustomContentComponent(
        @Body request: CustomContentComponentSaveRequest
    ): ApiResponse<CustomContentComponentDetailResponse>

    /**
     * Components are created through a JSON body but deleted through form fields.
     */
    @FormUrlEncoded
    @POST("/api/v1/admin/system/custom-content-component-delete")
    suspend fun deleteCustomContentComponent(
        @FieldMap params: Map<String, String>
    ): ApiResponse<CustomContentSimpleResponse>

    /**
     * The default page size here is 50.
     */
    @GET("/api/v1/admin/system/home-vehicle-control-banners")
    suspend fun getVehicleControlBanners(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 50
    ): ApiResponse<VehicleControlBannerAdminListResponse>

    /**
     * The banner is saved from a JSON body, and its detail is returned.
     */
    @POST("/api/v1/admin/system/home-vehicle-control-banner-save")
    suspend fun saveVehicleControlBanner(
        @Body request: VehicleControlBannerSaveRequest
    ): ApiResponse<VehicleControlBannerDetailResponse>

    /**
     * The form fields in the map pick the banner to delete.
     */
    @FormUrlEncoded
    @POST("/api/v1/admin/system/home-vehicle-control-banner-delete")
    suspend fun deleteVehicleControlBanner(
        @FieldMap params: Map<String, String>
    ): ApiResponse<VehicleControlBannerDeleteResponse>

    /**
     * This is the same endpoint as the call below, but it returns the untouched JsonObject for
     * manual parsing.
     */
    @GET("/api/v1/admin/groupbuy/car-model-list")
    suspend fun getAdminCarModelListRaw(): JsonObject

    /**
     * The converter maps the body onto AdminCarModelResponse, and success, message and data keep
     * their defaults when a key is absent.
     */
    @GET("/api/v1/admin/groupbuy/car-model-list")
    suspend fun getAdminCarModelList(): AdminCarModelResponse
    
    /**
     * 获取拼车商品详情
     * GET /api/v1/admin/groupbuy/groupbuy-detail
     */
    @GET("/api/v1/admin/groupbuy/groupbuy-detail")
    suspend fun getAdminGroupBuyDetail(
        @Query("id") id: String
    ): JsonObject
    
    /**
     * 获取商家列表
     * GET /api/v1/admin/groupbuy/merchants
     */
    @GET("/api/v1/admin/groupbuy/merchants")
    suspend fun getAdminGroupBuyMerchantsRaw(): com.google.gson.JsonElement

    /**
     * 获取商家列表
     * GET /api/v1/admin/groupbuy/merchants
     */
    @GET("/api/v1/admin/groupbuy/merchants")
    suspend fun getAdminGroupBuyMerchants(): List<AdminMerchantOption>
    
    /**
     * 更新拼车商品
     * POST /api/v1/admin/groupbuy/groupbuy-update
     */
    @FormUrlEncoded
    @POST("/api/v1/admin/groupbuy/groupbuy-update")
    suspend fun updateGroupBuyProduct(
        @FieldMap params: Map<String, String>
    ): JsonObject
    

    // ========== 首页模块显示配置（开关） ==========
    @FormUrlEncoded
    @POST("/api/v1/admin/system/home-module-display-config-update")
    suspend fun updateHomeModuleDisplayConfig(
        @FieldMap params: Map<String, String>
    ): ApiResponse<EmptyResponse>

    // ========== 用户活跃度库 ==========


    /**
     * 获取用户活跃度统计数据
     * GET /api/v1/admin/user-activity/activity-stats
     */
    @GET("/api/v1/admin/user-activity/activity-stats")
    suspend fun getUserActivityStats(): ApiResponse<UserActivityStats>

    /**
     * The caller builds the heartbeat fields, and the reply carries no payload.
     */
    @FormUrlEncoded
    @POST("/api/v1/admin/user-activity/heartbeat")
    suspend fun sendUserHeartbeat(
        @FieldMap params: Map<String, String>
    ): ApiResponse<EmptyResponse>

    // ========== 用户行为日志 ==========

    @GET("/api/v1/admin/behavior/overview")
    suspend fun getBehaviorOverview(
        @Query("days") days: Int = 7
    ): ApiResponse<BehaviorOverview>

    /**
     * Unlike the other list calls, page, size and days have no defaults and must be passed, while
     * uid and category are added only when they are not null.
     */
    @GET("/api/v1/admin/behavior/events/list")
    suspend fun getUserBehaviorEvents(
        @Query("page") page: Int,
        @Query("size") size: Int,
        @Query("days") days: Int,
        @Query("uid") uid: Long? = null,
        @Query("category") category: String? = null
    ): ApiResponse<UserBehaviorEventsResponse>

    /**
     * This defaults to a 30-day window, while the other behavior calls default to 7.
     */
    @GET("/api/v1/admin/behavior/invite/analysis")
    suspend fun getInviteAnalysis(
        @Query("days") days: Int = 30
    ): ApiResponse<InviteAnalysis>

    /**
     * The days parameter sets the time window of the ranking and defaults to 7.
     */
    @GET("/api/v1/admin/behavior/popular/features")
    suspend fun getPopularFeatures(
        @Query("days") days: Int = 7
    ): ApiResponse<PopularFeaturesResponse>

    // ========== 首页应用模块 ==========

    /**
     * 获取首页车辆工具搜索项
     * GET /api/v1/admin/system/home-vehicle-tools
     */
    @GET("/api/v1/admin/system/home-vehicle-tools")
    suspend fun getVehicleTools(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20
    ): ApiResponse<List<VehicleToolRecommendation>>

    /**
     * 新增/更新首页车辆工具搜索
     * POST /api/v1/admin/system/home-vehicle-tool-add|update
     */
    @FormUrlEncoded
    @POST("/api/v1/admin/system/home-vehicle-tool-add")
    suspend fun addVehicleTool(
        @FieldMap params: Map<String, String>
    ): ApiResponse<EmptyResponse>

    /**
     * The path and form fields differ from the add call above, but the reply type is the same.
     */
    @FormUrlEncoded
    @POST("/api/v1/admin/system/home-vehicle-tool-update")
    suspend fun updateVehicleTool(
        @FieldMap params: Map<String, String>
    ): ApiResponse<EmptyResponse>

    /**
     * The caller must put the fields that identify the tool into the map.
     */
    @FormUrlEncoded
    @POST("/api/v1/admin/system/home-vehicle-tool-delete")
    suspend fun deleteVehicleTool(
        @FieldMap params: Map<String, String>
    ): ApiResponse<EmptyResponse>


    /**
     * 获取搜索关键词热度
     * GET /api/v1/admin/behavior/search/keywords?days=7
     * @param days 统计天数
     */
    @GET("/api/v1/admin/behavior/search/keywords")
    suspend fun getSearchKeywords(
        @Query("days") days: Int = 7
    ): ApiResponse<SearchKeywordsResponse>

}
