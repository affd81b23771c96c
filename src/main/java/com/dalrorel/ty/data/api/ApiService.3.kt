package com.dalrorel.ty.data.api

import com.google.gson.JsonElement
import com.dalrorel.ty.data.model.ApiResponse
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.data.model.TripPOILibraryMapResponse
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    // ==================== 团购模块 ====================
    
    /**
     * 获取团购商品详情
     */
    @GET("api/v1/ai/groupbuy/public/product/{gpid}")
    suspend fun getGroupBuyProductDetail(
        @Path("gpid") gpid: Int,
        @Query("latitude") latitude: Double? = null,
        @Query("longitude") longitude: Double? = null
    ): ApiResponse<GroupBuyProduct>

    /**
     * Reviews are paged by "page" and "size", starting at page 1 with 10 items. The product id
     * goes in the query string here, while the detail call above puts it in the path.
     */
    @GET("api/v1/ai/groupbuy/public/product/review/list")
    suspend fun getGroupBuyProductReviewList(
        @Query("gpid") gpid: Int,
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 10
    ): ApiResponse<List<GroupBuyProductReview>>
    
    /**
     * 获取商家的商品列表
     */
    @GET("api/v1/ai/groupbuy/public/merchant/{mid}/products")
    suspend fun getGroupBuyMerchantProducts(
        @Path("mid") mid: Int,
        @Query("category") category: String = "all",
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20
    ): ApiResponse<List<GroupBuyProduct>>

    /**
     * 获取商家评价列表
     */
    @GET("api/v1/ai/groupbuy/public/merchant/product/review/list")
    suspend fun getGroupBuyMerchantProductReviewList(
        @Query("mid") mid: Int,
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 10
    ): ApiResponse<List<GroupBuyProductReview>>
    
    /**
     * 获取我的团购订单
     */
    @GET("api/v1/ai/groupbuy/my-orders")
    suspend fun getMyGroupBuyOrders(
        @Query("order_stat") orderStat: Int? = null,
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 10
    ): ApiResponse<List<GroupBuyOrder>>

    /**
     * This hits the same endpoint as getMyGroupBuyOrders but returns the bare JsonElement, so
     * nothing is assumed about the ApiResponse envelope. The caller must check the shape itself,
     * because a list, an object or a wrapped result can all parse. When orderStat is null it is
     * omitted, so the server applies its own default filter.
     */
    @GET("api/v1/ai/groupbuy/my-orders")
    suspend fun getMyGroupBuyOrdersRaw(
        @Query("order_stat") orderStat: Int? = null,
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 10
    ): JsonElement
    
    /**
     * 获取订单详情
     */
    @GET("api/v1/ai/groupbuy/order/detail")
    suspend fun getGroupBuyOrderDetail(
        @Query("gokey") orderId: String
    ): ApiResponse<GroupBuyOrderDetail>
    
    /**
     * 获取使用码状态
     */
    @GET("api/v1/ai/groupbuy/order/use-code/status")
    suspend fun getGroupBuyUseCodeStatus(
        @Query("gokey") orderId: String
    ): ApiResponse<UseCodeInfo>
    
    // ==================== 系统信息模块 ====================
    
    /**
     * 获取轮播广告Banner
     */
    @GET("api/v1/prd/info/banners")
    suspend fun getProductBanners(): ApiResponse<List<ProductBanner>>

    /**
     * 获取商品详情
     */
    @GET("api/v1/prd/info/info")
    suspend fun getProductDetail(
        @Query("pid") productId: Int
    ): ApiResponse<Product>

    /**
     * 按分类获取商品列表
     */
    @GET("api/v1/prd/info/getProductsByCategoryWithDeposit")
    suspend fun getProductsByCategory(
        @Query("page") page: Int,
        @Query("size") size: Int,
        @Query("cid") categoryId: String,
        @Query("subcid") subCategoryId: String,
        @Query("sort") sort: String,
        @Query("srchn") srchn: String,
        @Query("spchn") spchn: String,
        @Query("appV") appV: String,
        @Query("bId") bId: String
    ): ApiResponse<ProductListResponse>

    /**
     * 公开：获取当前生效 Launch 配置
     */
    @GET("/api/v1/ai/system/launch-active")
    suspend fun getLaunchActivePublic(
        @Query("strategy") strategy: String
    ): ApiResponse<LaunchConfig>

    /**
     * 公开：获取当前生效 Launch 配置（原始响应）
     */
    @GET("/api/v1/ai/system/launch-active")
    suspend fun getLaunchActivePublicRaw(
        @Query("strategy") strategy: String
    ): retrofit2.Response<okhttp3.ResponseBody>

    /**
     * 公开：获取 Launch 页面开关
     */
    @GET("/api/v1/ai/system/launch-screen-enabled")
    suspend fun getLaunchScreenEnabledPublic(): ApiResponse<LaunchScreenEnabledPublicResponse>

    /**
     * 公开：获取简洁模式启用状态
     */
    @GET("/api/v1/ai/system/simplified-mode-enabled")
    suspend fun getSimplifiedModeEnabledPublic(
        @Query("project_code") projectCode: String,
        @Query("platform") platform: String,
        @Query("app_version") appVersion: String
    ): ApiResponse<SimplifiedModeEnabledPublicResponse>

    // ==================== 消息模块 ====================
    
    /**
     * 获取消息通知列表
     */
    @GET("api/v1/cms/notify/pager")
    suspend fun getNotificationList(
        @Query("action") action: Int,
        @Query("idx") page: Int,
        @Query("size") size: Int
    ): ApiResponse<List<NotificationItem>>

    /**
     * 获取未读消息数量
     */
    @GET("api/v1/cms/notify/notify-count")
    suspend fun getNotifyCounts(
        @Query("type") type: Int = 1
    ): ApiResponse<NotifyCounts>
    

    
    // ==================== 订单管理模块 ====================
    
    /**
     * 获取订单列表
     */
    @GET("api/v1/odr/info/pager")
    suspend fun getOrderList(
        @Query("state") state: Int,
        @Query("idx") page: Int,
        @Query("size") size: Int
    ): ApiResponse<List<OrderListItem>>
    
    /**
     * 获取订单详情
     */
    @GET("api/v1/odr/info/index")
    suspend fun getOrderDetail(
        @Query("okey") okey: String
    ): ApiResponse<OrderDetail>
    
    /**
     * 获取订单表单信息
     */
    @FormUrlEncoded
    @POST("api/v1/odr/info/form")
    suspend fun getOrderForm(
        @Field("type") type: Int,
        @Field("cids") cids: String,
        @Field("apids") apids: String,
        @Field("pid") pid: Int,
        @Field("number") number: Int,
        @Field("coupon_id") couponId: Int
    ): ApiResponse<OrderFormInfo>
    

    
    // ==================== 易聊模块 ====================

    
    /**
     * 获取我的聊天参与者列表（云端）
     */
    @GET("api/v1/ai/messages/get-message-contacts")
    suspend fun getMessageContacts(): ApiResponse<List<MessageContact>>

    // ==================== 私聊应答模块 ====================

    /**
     * 获取私聊应答模板详情
     * GET /api/v1/message/solitaire/detail?solitaire_id=:id
     */
    @GET("/api/v1/message/solitaire/detail")
    suspend fun getSolitaireDetail(
        @Query("solitaire_id") solitaireId: Int
    ): ApiResponse<SolitaireDetail>

    /**
     * 公开：获取七牛云上传 Token
     */
    @GET("/pub/qiniu")
    suspend fun getQiniuToken(): ApiResponse<QiniuToken>

    
    // ==================== 话题模块 ====================

    /**
     * 获取热门话题列表
     */
    @GET("api/v1/cms/topic/hot")
    suspend fun getHotTopics(
        @Query("size") size: Int = 20
    ): ApiResponse<List<TopicItem>>

    

    /**
     * 获取话题详情
     */
    @GET("api/v1/cms/topic/info")
    suspend fun getTopicDetail(
        @Query("tid") tid: Long
    ): ApiResponse<TopicDetailResponse>

    /**
     * 根据话题ID获取帖子列表
     */
    @GET("api/v1/cms/topic/postSpager")
    suspend fun getTopicPosts(
        @Query("tid") tid: Long,
        @Query("type") type: Int,
        @Query("idx") page: Int,
        @Query("size") size: Int,
        @Query("base") base: Int = 0
    ): ApiResponse<List<Post>>
    
    // ==================== 积分模块 ====================
    
    /**
     * 获取积分明细列表
     */
    @GET("api/v1/user/integral/detail")
    suspend fun getIntegralDetail(
        @Query("idx") idx: Int = 1,
        @Query("size") size: Int = 20
    ): ApiResponse<List<IntegralDetailItem>>

    /**
     * 获取积分明细列表（直接返回列表，不含 ApiResponse 包装）
     */
    @GET("api/v1/user/integral/detail")
    suspend fun getIntegralDetailRaw(
        @Query("idx") idx: Int = 1,
        @Query("size") size: Int = 20
    ): List<IntegralDetailItem>

    /**
     * 获取积分导航详情信息
     */
    @GET("api/v1/user/integral/index")
    suspend fun getIntegralIndex(): ApiResponse<IntegralIndexResponse>
    

    
    // ==================== 邀请模块 ====================
    
    /**
     * 获取邀请主页信息
     */
    @GET("api/v1/user/invite/index")
    suspend fun getInviteInfo(): ApiResponse<InviteInfoResponse>
    
    /**
     * 获取邀请好友列表
     */
    @GET("api/v1/user/invite/friends")
    suspend fun getInviteFriends(
        @Query("idx") idx: Int = 1,
        @Query("size") size: Int = 20
    ): ApiResponse<List<InviteFriend>>
    
    /**
     * 获取生成分享短链接的参数
     */
    @GET("api/v1/user/market/share")
    suspend fun getShareShortWord(
        @Query("type") type: Int,
        @Query("id") id: Long
    ): ApiResponse<ShareShortWordResponse>

    // ==================== 订单模块 ====================
    
    /**
     * 获取待处理订单信息
     */
    @GET("api/v1/user/integral/pending")
    suspend fun getPendingIntegral(
        @Query("okey") okey: String
    ): ApiResponse<PendingOrderRewardResponse>

    // ======== 任务中心模块 ========

    @GET("api/v1/user/task/list")
    suspend fun getTaskList(): ApiResponse<List<TaskInfo>>

    /**
     * Records are paged from page 1 with 10 per page. The result is a single TaskRecordsResponse
     * object rather than a list, so paging details come from that object.
     */
    @GET("api/v1/user/task/my-records")
    suspend fun getTaskRecords(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 10
    ): ApiResponse<TaskRecordsResponse>

    
    // ==================== 用户相关模块 ====================
    
    /**
     * 获取当前用户信息
     */
    @GET("api/v1/user/mine/info")
    suspend fun getMyUserInfo(): ApiResponse<UserInfo>
    
    /**
     * 获取附近的用户（用户详情列表）
     */
    @GET("api/v1/user/info/nearby")
    suspend fun getNearbyUsers(
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("sex") sex: Int = 0,
        @Query("model") model: String = "unique",
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20,
        @Query("km") radius: Int? = null  // 半径（公里）
    ): ApiResponse<NearbyUsersDetailedResponse>
    
    /**
     * 我的访客
     */
    @GET("api/v1/ai/user-setting/my-visitors")
    suspend fun getMyVisitors(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20
    ): ApiResponse<VisitorsResponse>
    
    /**
     * 我的活动（已报名列表）
     */
    @GET("api/v1/acv2/active/mlist")
    suspend fun getMyActiveJoinList(
        @Query("idx") idx: Int = 1,
        @Query("size") size: Int = 20
    ): ApiResponse<List<MyActiveJoinListItem>>
    
    // ==================== 地图相关模块（同程 LBS） ====================
    
    /**
     * 同程附近点位查询
     * Path: /pub/nearbyAdsV2 (POST)
     * 无需登录
     */
    @FormUrlEncoded
    @POST("/pub/nearbyAdsV2")
    suspend fun getNearbyLocations(
        @Field("latitude") latitude: Double,
        @Field("longitude") longitude: Double,
        @Field("word") word: String = "",
        @Field("size") size: Int = 20,
        @Field("idx") page: Int = 1
    ): ApiResponse<ApiResponse<List<LocationPOI>>>
    

    
    // ==================== 易游圈（朋友圈）模块 ====================
    
    /**
     * 获取帖子列表（分页版本）
     */
    @GET("api/v1/cms/posts/no-ads")
    suspend fun getPostList(
        @Query("page") page: Int,  // 页码
        @Query("size") size: Int = 20,  // 每页数量
        @Query("include_wraps") includeWraps: Int = 1,  // 是否包含空间标识：0-否，1-是
        @Query("include_activities") includeActivities: Int = 1,  // 是否包含活动标识：0-否，1-是
        @Query("include_products") includeProducts: Int = 1,  // 是否包含商品标识：0-否，1-是
        @Query("include_groupbuy") includeGroupBuys: Int = 1  // 是否包含团购标识：0-否，1-是
    ): ApiResponse<List<Post>>

    /**
     * 获取 mod 帖子列表（分页）
     */
    @GET("api/v1/mod/posts")
    suspend fun getModPosts(
        @Query("page") page: Int,
        @Query("size") size: Int
    ): ApiResponse<List<Post>>
    

    
    /**
     * 获取我的帖子（分页）
     */
    @GET("api/v1/user/mine/post-spager")
    suspend fun getMyPosts(
        @Query("type") type: String = "index",
        @Query("base") base: String = "pager",
        @Query("idx") idx: Int,  // 页码
        @Query("size") size: Int = 20  // 每页数量
    ): ApiResponse<List<Post>>
    

    /**
     * 获取编辑帖子所需信息
     * GET /api/v1/cms/post/einfo?pid=xxx
     */
    @GET("api/v1/cms/post/einfo")
    suspend fun getPostEditInfo(
        @Query("pid") pid: Long
    ): ApiResponse<PostEditInfoResponse>

    /**
     * 公开：获取附近的帖子（BaseMap 点聚合）
     */
    @GET("/api/v1/ai/nearby/public/posts")
    suspend fun getPublicNearbyPosts(
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("radius") radius: Int,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): ApiResponse<NearbyPostsData>

    /**
     * 公开：获取附近的群（BaseMap 点聚合）
     */
    @GET("/api/v1/ai/nearby/public/teams")
    suspend fun getPublicNearbyTeams(
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("radius") radius: Int,
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20
    ): ApiResponse<List<NearbyTeam>>
    
    /**
     * 同程附近的用户（雷达查询）
     * GET /api/v1/ai/nearby/radar-users
     */
    @GET("/api/v1/ai/nearby/radar-users")
    suspend fun getRadarUsers(
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("radius") radius: Int,  // 搜索半径
        @Query("limit") limit: Int,  // 返回用户数量限制
        @Query("sex") sex: Int = 0,  // 性别过滤
        @Query("model") model: String = "real_time"  // 位置数据模型
    ): ApiResponse<RadarUsersResponse>
    
    /**
     * 同程/易游圈附近的贴文
     * GET /api/v1/ai/nearby/geo-posts
     */
    @GET("/api/v1/ai/nearby/geo-posts")
    suspend fun getNearbyPosts(
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("radius") radius: Int,  // 搜索半径
        @Query("page") page: Int,  // 当前页码
        @Query("size") size: Int   // 每页数量
    ): ApiResponse<NearbyPostsData>
    
    // ==================== 搜索模块 ====================
    
    /**
     * 获取搜索页面数据
     * GET /api/v1/search/info/index
     */
    @GET("api/v1/search/info/index")
    suspend fun getSearchPageData(): ApiResponse<SearchPageData>

    // ==================== 行程规划列表 ====================

    /**
     * 获取我的行程规划列表
     * GET /api/v1/ai/trip/plans
     */
    @GET("api/v1/ai/trip/plans")
    suspend fun getTripPlans(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20
    ): ApiResponse<TripPlanListResponse>

    /**
     * 获取公开行程列表
     * GET /api/v1/ai/trip/plans/public-list
     */
    @GET("api/v1/ai/trip/plans/public-list")
    suspend fun getPublicTripPlans(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20,
        @Query("_t") cacheBust: String
    ): ApiResponse<TripPlanListResponse>

    /**
     * 获取推荐行程列表
     * GET /api/v1/ai/trip/plans/recommended
     */
    @GET("api/v1/ai/trip/plans/recommended")
    suspend fun getRecommendedTripPlans(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20,
        @Query("_t") cacheBust: String
    ): ApiResponse<TripPlanListResponse>

    /**
     * 获取行程规划详情
     * GET /api/v1/ai/trip/plans/detail?id=xxx
     */
    @GET("api/v1/ai/trip/plans/detail")
    suspend fun getTripPlanDetail(
        @Query("id") id: Long
    ): ApiResponse<TripPlanDetail>

    /**
     * 获取行程规划详情（公开详情）
     * GET /api/v1/ai/trip/plans/public-detail?id=xxx
     */
    @GET("api/v1/ai/trip/plans/public-detail")
    suspend fun getPublicTripPlanDetail(
        @Query("id") id: Long
    ): ApiResponse<TripPlanDetail>

    // ==================== 行程协作邀请与编辑请求 ====================

    @GET("api/v1/ai/trip/plans/collab/invite-detail")
    suspend fun getTripCollaborationInvite(
        @Query("token") token: String
    ): ApiResponse<TripPlanInvitePayload>

    /**
     * This lookup is keyed by "plan_id", while the members call below uses "id" for a plan. Keep
     * each key as it is, since the server reads them by name.
     */
    @GET("api/v1/ai/trip/plans/collab/edit-request/status")
    suspend fun getTripEditRequestStatus(
        @Query("plan_id") planId: Long
    ): ApiResponse<TripPlanEditRequestStatusResponse>

    /**
     * The status defaults to "pending", so a call without arguments only lists pending edit
     * requests. Pass another status value explicitly to see other ones. Paging starts at page 1
     * with 20 items.
     */
    @GET("api/v1/ai/trip/plans/collab/edit-requests")
    suspend fun getTripEditRequests(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20,
        @Query("status") status: String = "pending"
    ): ApiResponse<TripPlanEditRequestListResponse>

    /**
     * The plan id is sent under the query key "id", not "plan_id" as in the status call above.
     */
    @GET("api/v1/ai/trip/plans/collab/members")
    suspend fun getTripCollaborationMembers(
        @Query("id") id: Long
    ): ApiResponse<TripPlanMembersResponse>

    // ==================== 同程POI 聚合（BaseMap 点聚合） ====================

    /**
     * 同程POI 聚合（BaseMap 点聚合）
     * GET /api/v1/ai/trip/poi/map
     */
    @GET("/api/v1/ai/trip/poi/map")
    suspend fun getTripPOILibraryMapItems(
        @Query("min_lat") minLatitude: Double,
        @Query("max_lat") maxLatitude: Double,
        @Query("min_lon") minLongitude: Double,
        @Query("max_lon") maxLongitude: Double,
        @Query("limit") limit: Int,
        @Query("category_key") categoryKey: String = ""
    ): ApiResponse<TripPOILibraryMapResponse>

    // ==================== Group Chat ====================

    /**
     * 获取基础群组信息（用于预览页）
     * GET /api/v1/ai/nearby/group-chat-preview?team_id=xxx
     */
    @GET("/api/v1/ai/nearby/group-chat-preview")
    suspend fun getGroupChatPreview(
        @Query("team_id") teamId: Long
    ): ApiResponse<GroupPreviewInfo>

    /**
     * 获取群组详情（用于群聊页）
     * GET /api/v1/ai/nearby/group-chat-detail?team_id=xxx
     */
    @GET("/api/v1/ai/nearby/group-chat-detail")
    suspend fun getGroupChatDetail(
        @Query("team_id") teamId: Long
    ): ApiResponse<GroupDetailResponse>

    /**
     * 获取群成员列表（分页）
     * GET /api/v1/ai/nearby/group-chat-members?team_id=&page=&size=
     */
    @GET("/api/v1/ai/nearby/group-chat-members")
    suspend fun getGroupChatMembers(
        @Query("team_id") teamId: Long,
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20
    ): ApiResponse<GroupMembersResponse>

    /**
     * 公开：获取群成员头像信息
     * GET /api/v1/ai/nearby/public/team-avatar/{teamId}
     */
    @GET("api/v1/ai/nearby/public/team-avatar/{teamId}")
    suspend fun getTeamMembers(
        @Path("teamId") teamId: Long
    ): ApiResponse<TeamMembersResponse>

    
    /**
     * 获取群聊二维码
     * GET /api/v1/ai/nearby/group-chat-qrcode?team_id=123
     */
    @GET("/api/v1/ai/nearby/group-chat-qrcode")
    suspend fun getGroupChatQRCode(
        @Query("team_id") teamId: Long
    ): ApiResponse<GroupQRCodeResponse>

    /**
     * 获取团队聊天历史
     * GET /api/v1/ai/nearby/team-chat-history?team_id=xxx&page=1&size=50
     */
    @GET("/api/v1/ai/nearby/team-chat-history")
    suspend fun getTeamChatHistory(
        @Query("team_id") teamId: Long,
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 50
    ): ApiResponse<List<TeamChatMessage>>

    /**
     * 获取Trip Post列表（云端）
     * GET /api/v1/trip/posts?trip_plan_id=xxx
     */
    @GET("api/v1/trip/posts")
    suspend fun getTripPostsByTripPlanId(
        @Query("trip_plan_id") tripPlanId: Long,
        @Query("_t") cacheBust: String
    ): ApiResponse<List<Post>>

    /**
     * This is the same endpoint as getTripPostsByTripPlanId, returned as a raw JsonElement so the
     * caller can read it when the body does not fit ApiResponse<List<Post>>. The "_t" value has to
     * change between calls for it to work as a cache-buster. Reusing the same string lets an HTTP
     * cache return the earlier result.
     */
    @GET("api/v1/trip/posts")
    suspend fun getTripPostsByTripPlanIdRaw(
        @Query("trip_plan_id") tripPlanId: Long,
        @Query("_t") cacheBust: String
    ): JsonElement


    // ==================== 易游系统 - 群聊功能接口 ====================

    
    /**
     * 获取用户已加入的群列表
     * GET /api/v1/ai/nearby/joined-teams
     */
    @GET("/api/v1/ai/nearby/joined-teams")
    suspend fun getJoinedTeams(): ApiResponse<List<JoinedTeam>>
    
    /**
     * 获取我创建的群列表
     * GET /api/v1/ai/nearby/my-teams
     */
    @GET("/api/v1/ai/nearby/my-teams")
    suspend fun getMyTeams(): ApiResponse<List<MyTeam>>

    /**
     * 获取附近的群组列表
     * GET /api/v1/ai/nearby/nearby-teams
     */
    @GET("/api/v1/ai/nearby/nearby-teams")
    suspend fun getNearbyTeams(
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("radius") radius: Int,
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20
    ): ApiResponse<List<NearbyTeam>>

    /**
     * 公开：获取顶部固定群组列表
     * GET /api/v1/ai/nearby/public/public-pinned-teams?size=5
     */
    @GET("/api/v1/ai/nearby/public/public-pinned-teams")
    suspend fun getPinnedTeams(
        @Query("size") size: Int = 5
    ): ApiResponse<List<NearbyTeam>>
    
    /**
     * 获取待处理的加群请求数量
     * GET /api/v1/ai/nearby/group-join-requests-count?team_id=xxx
     */
    @GET("/api/v1/ai/nearby/group-join-requests-count")
    suspend fun getPendingJoinRequestCount(
        @Query("team_id") teamId: Long
    ): ApiResponse<PendingCountResponse>
    
    /**
     * 获取加群申请列表
     * GET /api/v1/ai/nearby/group-join-requests?team_id=xxx
     */
    @GET("/api/v1/ai/nearby/group-join-requests")
    suspend fun getGroupJoinRequests(
        @Query("team_id") teamId: Long
    ): ApiResponse<GroupJoinRequestsResponse>
    
    /**
     * 获取单聊上下文（上下文窗口版）
     * GET /api/v1/ai/messages/message-context
     */
    @GET("/api/v1/ai/messages/message-context")
    suspend fun getPrivateMessageContext(
        @Query("conversation_type") conversationType: String,
        @Query("session_id") sessionId: Long,
        @Query("message_id") messageId: Long,
        @Query("before_size") beforeSize: Int,
        @Query("after_size") afterSize: Int
    ): ApiResponse<PrivateMessageContextResponse>

    /**
     * This shares its path with getPrivateMessageContext. The two differ only in sending "team_id"
     * instead of "session_id", and in the response type they parse into. conversationType has to
     * match the id being sent. beforeSize and afterSize set how many messages around messageId are
     * returned.
     */
    @GET("/api/v1/ai/messages/message-context")
    suspend fun getGroupMessageContext(
        @Query("conversation_type") conversationType: String,
        @Query("team_id") teamId: Long,
        @Query("message_id") messageId: Long,
        @Query("before_size") beforeSize: Int,
        @Query("after_size") afterSize: Int
    ): ApiResponse<GroupMessageContextResponse>
    
    /**
     * 获取系统通知文章列表
     * GET /api/v1/ai/system-notifications/list
     */
    @GET("/api/v1/ai/system-notifications/list")
    suspend fun getSystemNotifications(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20,
        @Query("unread_only") unreadOnly: Int = 0,
        @Query("notification_type") notificationType: String? = null
    ): ApiResponse<SystemNotificationListResponse>
    
    /**
     * 获取系统通知未读数量
     * GET /api/v1/ai/system-notifications/unread-count
     */
    @GET("/api/v1/ai/system-notifications/unread-count")
    suspend fun getSystemNotificationUnreadCount(): ApiResponse<SystemNotificationUnreadCountResponse>
    
    /**
     * 获取系统通知文章详情
     * GET /api/v1/ai/system-notifications/detail
     */
    @GET("/api/v1/ai/system-notifications/detail")
    suspend fun getSystemNotificationDetail(
        @Query("notification_id") notificationId: Long? = null,
        @Query("campaign_id") campaignId: Long? = null
    ): ApiResponse<SystemNotificationArticleDetail>
    
    // ==================== 商家中心接口 ====================
    
    /**
     * 获取商户信息（商户入驻）
     */
    @GET("api/v1/groupbuy/merchant/info")
    suspend fun getMerchantInfo(): ApiResponse<MerchantInfoResponse>

    /**
     * 获取商户拼团商品列表（分页、支持搜索和状态过滤）
     * GET /api/v1/groupbuy/merchant/products?page=1&size=20&search=&status=pending&sort=created_at_asc
     */
    @GET("api/v1/groupbuy/merchant/products")
    suspend fun getMerchantProducts(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20,
        @Query("search") search: String = "",
        @Query("status") status: String = "",
        @Query("sort") sort: String = "created_at_asc"
    ): ApiResponse<MerchantProductsResponse>

    /**
     * 获取商户订单列表（分页、支持搜索、状态过滤、时间范围和排序）
     * GET /api/v1/groupbuy/merchant/orders?page=1&size=20&search=&status=pending&timeRange=recent_7&sort=created_at_desc
     */
    @GET("api/v1/groupbuy/merchant/orders")
    suspend fun getMerchantOrders(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20,
        @Query("search") search: String = "",
        @Query("status") status: String = "",
        @Query("timeRange") timeRange: String = "",
        @Query("sort") sort: String = "created_at_desc"
    ): ApiResponse<MerchantOrdersResponse>

    /**
     * 获取商户月度账单详情（按月 + 支付渠道）
     * GET /api/v1/groupbuy/merchant/bills/detail?year=&month=&channel=
     */
    @GET("api/v1/groupbuy/merchant/bills/detail")
    suspend fun getMerchantBillDetail(
        @Query("year") year: Int,
        @Query("month") month: Int,
        @Query("channel") channel: String
    ): ApiResponse<MerchantBillDetailResponse>

    /**
     * 获取商户账单汇总
     * GET /api/v1/groupbuy/merchant/bills?bill_type=&summary_type=&time_range=&channel=
     */
    @GET("api/v1/groupbuy/merchant/bills")
    suspend fun getMerchantBills(
        @Query("bill_type") billType: String,
        @Query("summary_type") summaryType: String,
        @Query("time_range") timeRange: String,
        @Query("channel") channel: String
    ): ApiResponse<MerchantBillListResponse>

    /**
     * 获取商户订单详情（使用 gokey）
     * GET /api/v1/groupbuy/merchant/orders/detail?gokey=xxx
     */
    @GET("api/v1/groupbuy/merchant/orders/detail")
    suspend fun getMerchantOrderDetail(
        @Query("gokey") orderId: String
    ): ApiResponse<MerchantOrderDetailResponse>

}
