package com.dalrorel.ty.data.api

import com.google.gson.JsonElement
import com.dalrorel.ty.data.model.ApiResponse
import com.dalrorel.ty.data.model.EmptyResponse
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    // ----------- AI 行程 -----------

    /**
     * 接受团队行程协作邀请。
     * URL: POST api/v1/ai/trip/plans/collab/invite/accept
     */
    @FormUrlEncoded
    @POST("api/v1/ai/trip/plans/collab/invite/accept")
    suspend fun acceptTripCollaborationInvite(
        @Field("token") token: String
    ): ApiResponse<TripPlanDetail>

    // ----------- 搜索 -----------

    /** 记录搜索历史 */
    @FormUrlEncoded
    @POST("api/v1/search/info/record")
    suspend fun addSearchHistory(@Field("word") word: String): ApiResponse<Any?>

    // ----------- 玩法项目 Solitaire -----------

    /**
     * 新增约玩项目
     * 字段：solitaire_id（项目ID）、name（约玩项目名称）、content（约玩项目内容）
     */
    @FormUrlEncoded
    @POST("/api/v1/message/solitaire/add-item")
    suspend fun addSolitaireItem(
        @Field("solitaire_id") solitaireId: Int,
        @Field("name") name: String,
        @Field("content") content: String
    ): ApiResponse<JsonElement?>

    // ----------- 购物车 -----------

    /** 添加购物车 — POST api/v1/prd/cart/add */
    @FormUrlEncoded
    @POST("api/v1/prd/cart/add")
    suspend fun addToCart(
        @Field("pid") pid: Int,
        @Field("apids") apids: String,
        @Field("number") number: Int
    ): ApiResponse<CartAddResponse>

    // ----------- 多模态视觉识别 -----------

    /**
     * 多模态视觉分析
     * POST api/v1/ai/vision/analyze
     * @param imageUrl 图片URL
     * @param prompt 分析提示词
     * @param source 场景标识
     * @param scene 主题标识
     */
    @FormUrlEncoded
    @POST("api/v1/ai/vision/analyze")
    suspend fun analyzeVision(
        @Field("image_url") imageUrl: String,
        @Field("prompt") prompt: String = "描述图片里的核心内容与场景",
        @Field("source") source: String = "chat",
        @Field("scene") scene: String = "default"
    ): ApiResponse<VisionAnalysisWrapper>

    /** 附近队伍一键接受全部 — POST /api/v1/ai/nearby/group-join-requests-approve-all */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-join-requests-approve-all")
    suspend fun approveAllJoinRequests(
        @Field("team_id") teamId: Long
    ): ApiResponse<JsonElement?>

    // ----------- 抖音绑定 -----------

    /**
     * POST api/v1/user/mine/bindDouyin
     * - 使用抖音 code 绑定抖音账号。
     */
    @FormUrlEncoded
    @POST("api/v1/user/mine/bindDouyin")
    suspend fun bindDouyin(@Field("code") code: String): ApiResponse<EmptyResponse>

    // ----------- 微信绑定 -----------

    /**
     * POST api/v1/user/mine/bindWx
     * - 使用微信 code 绑定微信账号。
     */
    @FormUrlEncoded
    @POST("api/v1/user/mine/bindWx")
    suspend fun bindWeChat(@Field("code") code: String): ApiResponse<EmptyResponse>

    // ----------- 好友/黑名单拉黑 -----------

    /**
     * POST /api/v1/user/mine/blockpeo
     * - tuid： 目标用户ID
     * - type：操作类型
     */
    @FormUrlEncoded
    @POST("/api/v1/user/mine/blockpeo")
    suspend fun blockUser(
        @Field("tuid") tuid: Long,
        @Field("type") type: Int
    ): ApiResponse<JsonElement?>

    // ----------- 订单取消 -----------

    /**
     * GET api/v1/odr/info/cannel
     * - okey： 订单编号
     */
    @GET("api/v1/odr/info/cannel")
    suspend fun cancelOrder(
        @Query("okey") okey: String
    ): ApiResponse<CancelOrderResponse>
}
