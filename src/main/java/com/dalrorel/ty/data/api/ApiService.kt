/*
 * Declares the app's HTTP endpoints as a Retrofit interface, and Retrofit builds the suspend
 * methods into requests at runtime. On each method, the annotations set the verb and path. Its
 * parameters become form fields, query parameters, path segments, a JSON body or a header. Most
 * replies are parsed into the ApiResponse envelope with a typed payload. Methods that return
 * JsonElement, JsonObject, a bare model or retrofit2.Response skip that envelope, so the caller
 * has to check the shape itself. Several methods share one path and differ only in the fields they
 * send or in the model the reply is parsed into.
 */
package com.dalrorel.ty.data.api

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.dalrorel.ty.data.model.ApiResponse
import com.dalrorel.ty.data.model.Comment
import com.dalrorel.ty.data.model.CommentReply
import com.dalrorel.ty.data.model.EmptyResponse
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.data.model.PostDetailResponse
import com.dalrorel.ty.data.model.TripPOILibraryMapResponse
import com.dalrorel.ty.data.model.VehicleMapUserDisplayResult
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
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
        @Field("pid") productId: Int,
        @Field("apids") apidsString: String,
        @Field("number") qty: Int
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
        @Field("tuid") targetUserId: Long,
        @Field("type") chastatus: Int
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

    // 附近 - 主动取消我创建的组队
    // POST /ai/nearby/cancel-team
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/cancel-team")
    suspend fun cancelTeam(@Field("team_id") teamId: Int): ApiResponse<TeamResponse>

    // 检查应用更新
    // POST /ai/user-public/checkAppUpdate
    @FormUrlEncoded
    @POST("/api/v1/ai/user-public/checkAppUpdate")
    suspend fun checkAppUpdate(
        @Field("current_version") currentVersion: String,
        @Field("current_version_code") currentVersionCode: Int,
        @Field("platform") platform: String
    ): ApiResponse<CheckAppUpdateResponse>

    // 获取是否拉黑的状态
    // GET /user/info/index
    @GET("/api/v1/user/info/index")
    suspend fun checkBlockStatus(@Query("uid") uid: Long): ApiResponse<UserBlockStatus>

    // 查询团购支付状态
    // GET api/v1/ai/groupbuy/order/paystatus
    @GET("api/v1/ai/groupbuy/order/paystatus")
    suspend fun checkGroupBuyPaymentStatus(@Query("gokey") gokey: String): ApiResponse<GroupBuyPaymentStatusResponse>

    // 检测互关状态
    // GET user/follow/check-mutual
    @GET("api/v1/user/follow/check-mutual")
    suspend fun checkMutualFollowStatus(@Query("uid") uid: Long): ApiResponse<MutualFollowStatus>

    // 查询支付状态
    // GET odr/info/paystatus
    @GET("api/v1/odr/info/paystatus")
    suspend fun checkPaymentStatus(@Query("okey") okey: String): ApiResponse<PaymentStatus>

    // 校验Typo号是否可用
    // POST /api/v1/user/mine/check-name
    @FormUrlEncoded
    @POST("api/v1/user/mine/check-name")
    suspend fun checkTyname(@Field("name") name: String): ApiResponse<TynameCheckResponse>

    // 清空群发消息历史记录
    // POST /api/v1/ai/batch-message/clear-history
    @POST("api/v1/ai/batch-message/clear-history")
    suspend fun clearBatchMessageHistory(): ApiResponse<EmptyResponse>

    // 清空聊天会话消息
    // POST /msg/chat/clear-history
    @FormUrlEncoded
    @POST("/api/v1/msg/chat/clear-history")
    suspend fun clearChatHistory(
        @Field("session_id") sessionId: Long,
        @Field("receiver_id") receiverId: Long
    ): ApiResponse<com.google.gson.JsonElement>

    // 清空搜索历史
    // POST api/v1/search/info/clear-all
    @POST("api/v1/search/info/clear-all")
    suspend fun clearSearchHistory(): ApiResponse<Any?>

    // 清空队伍聊天记录
    // POST /ai/messages/clear-team-chat-history
    @FormUrlEncoded
    @POST("/api/v1/ai/messages/clear-team-chat-history")
    suspend fun clearTeamChatHistory(@Field("team_id") teamId: Long): ApiResponse<com.google.gson.JsonElement>

    // 提交任务
    // POST api/v1/user/task/complete
    @FormUrlEncoded
    @POST("api/v1/user/task/complete")
    suspend fun completeTask(
        @Field("task_id") taskId: Int,
        @Field("related_id") relatedId: String?,
        @Field("related_type") relatedType: String?
    ): ApiResponse<TaskCompleteRecord>

    // 群推广控制接口
    // POST /ai/batch-message/control
    @FormUrlEncoded
    @POST("api/v1/ai/batch-message/control")
    suspend fun controlBatchMessageTask(
        @Field("task_id") taskId: Int,
        @Field("action") action: String
    ): ApiResponse<EmptyResponse>

    // 官方行程复制
    // POST /ai/trip/plans/copy-public
    @FormUrlEncoded
    @POST("api/v1/ai/trip/plans/copy-public")
    suspend fun copyPublicTripPlan(@Field("id") id: Long): ApiResponse<TripPlanDetail>

    // 创建群推广任务
    // POST /ai/batch-message/create
    @FormUrlEncoded
    @POST("api/v1/ai/batch-message/create")
    suspend fun createBatchMessageTask(
        @Field("content") content: String,
        @Field("media_src") mediaUrl: String?,
        @Field("msg_type") mediaType: Int,
        @Field("distance_range") distanceRange: Int,
        @Field("max_count") maxCount: Int?,
        @Field("batch_size") batchSize: Int,
        @Field("batch_interval") batchIntervalMinutes: Int,
        @Field("target_user_ids") targetUserIds: String
    ): ApiResponse<BatchMessageCreateResponse>

    // 创建聊天会话
    // POST /msg/chat/creat-sessions
    @FormUrlEncoded
    @POST("/api/v1/msg/chat/creat-sessions")
    suspend fun createChatSession(
        @Field("talk_type") talkType: Int = 1,
        @Field("receiver_id") receiverId: Long
    ): ApiResponse<CreateChatSessionResponse>

    // 创建或查询私聊会话ID，返回原始 JSON
    // POST /api/v1/msg/chat/creat-sessions
    @FormUrlEncoded
    @POST("/api/v1/msg/chat/creat-sessions")
    suspend fun createChatSessionRaw(
        @Field("talk_type") talkType: Int = 1,
        @Field("receiver_id") userId: Long
    ): com.google.gson.JsonObject

    // 创建买单
    // POST api/v1/ai/groupbuy/order/create
    @POST("api/v1/ai/groupbuy/order/create")
    suspend fun createGroupBuyOrder(@Body body: GroupBuyCreateOrderRequest): ApiResponse<GroupBuyCreateOrderResponse>

    // 创建群聊
    // POST /ai/nearby/create-group-chat 表单提交：title、description
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/create-group-chat")
    suspend fun createGroupChat(
        @Field("title") title: String,
        @Field("description") description: String?
    ): ApiResponse<CreateGroupChatResponse>

    // 发起组队
    @POST("/api/v1/ai/nearby/create-team")
    suspend fun createNearbyTeam(@Body request: CreateTeamRequest): ApiResponse<CreateTeamResponse>

    // 创建接龙
    // POST /api/v1/message/solitaire/create 表单参数 team_id, title, description, location
    @FormUrlEncoded
    @POST("/api/v1/message/solitaire/create")
    suspend fun createSolitaire(
        @Field("team_id") teamId: Long,
        @Field("title") title: String,
        @Field("description") description: String?,
        @Field("location") location: String?
    ): ApiResponse<CreateSolitaireResponse>

    // 行程协作邀请
    // POST api/v1/ai/trip/plans/collab/invite/create
    @FormUrlEncoded
    @POST("api/v1/ai/trip/plans/collab/invite/create")
    suspend fun createTripCollaborationInvite(@Field("id") id: Long): ApiResponse<TripPlanInvitePayload>

    // 行程修改申请
    // POST api/v1/ai/trip/plans/collab/edit-request
    @FormUrlEncoded
    @POST("api/v1/ai/trip/plans/collab/edit-request")
    suspend fun createTripEditRequest(@Field("id") id: Long): ApiResponse<TripPlanEditRequestItem>

    // 创建行程计划
    // POST api/v1/ai/trip/plans/create
    @FormUrlEncoded
    @POST("api/v1/ai/trip/plans/create")
    suspend fun createTripPlan(@FieldMap params: Map<String, String>): ApiResponse<TripPlanDetail>

    // 删除地址
    // GET api/v1/user/address/delete
    @GET("api/v1/user/address/delete")
    suspend fun deleteAddress(@Query("aid") aid: String): ApiResponse<DeleteAddressResponse>

    // 删除购物车
    // POST api/v1/prd/cart/del
    @FormUrlEncoded
    @POST("api/v1/prd/cart/del")
    suspend fun deleteCartItems(@Field("cids") cid: String): ApiResponse<CartDeleteResponse>

    // 单条删除聊天记录
    // GET /msg/chat/delete
    @GET("/api/v1/msg/chat/delete")
    suspend fun deleteChatMessage(@Query("msg_id") msgId: Long): ApiResponse<com.google.gson.JsonElement>

    // 删除草稿
    // POST api/v1/cms/draft/delete
    @FormUrlEncoded
    @POST("api/v1/cms/draft/delete")
    suspend fun deleteDraft(@Field("did") draftId: Long): ApiResponse<EmptyResponse>

    /**
     * This overloads deleteDraft above, with the same path and the same "did" field. Kotlin picks
     * the overload from the static type of the argument. A String id parses the reply as
     * DraftDeleteData, and a Long id parses it as EmptyResponse. Changing an id's type at a call
     * site therefore changes which response model is used, even though the request sent is the
     * same.
     */
    @FormUrlEncoded
    @POST("api/v1/cms/draft/delete")
    suspend fun deleteDraft(@Field("did") draftId: String): ApiResponse<DraftDeleteData>

    // 删除动态
    // GET api/v1/cms/post/del
    @GET("api/v1/cms/post/del")
    suspend fun deletePost(@Query("pid") pid: Long): ApiResponse<EmptyResponse>

    // 删除搜索历史
    // POST api/v1/search/info/del
    @FormUrlEncoded
    @POST("api/v1/search/info/del")
    suspend fun deleteSearchHistory(@Field("hid") hid: String): ApiResponse<Any?>

    // 删除接龙条目
    // POST /api/v1/message/solitaire/delete-item 表单参数 item_id
    @FormUrlEncoded
    @POST("/api/v1/message/solitaire/delete-item")
    suspend fun deleteSolitaireItem(@Field("item_id") itemId: Int): ApiResponse<com.google.gson.JsonElement>

    // 删除系统通知
    // POST /ai/system-notifications/delete 表单参数 notification_id
    @FormUrlEncoded
    @POST("/api/v1/ai/system-notifications/delete")
    suspend fun deleteSystemNotification(@Field("notification_id") notificationId: Long): ApiResponse<com.google.gson.JsonElement>

    // 删除活动
    // POST /api/v1/acv2/active/delete 表单参数：id。
    @FormUrlEncoded
    @POST("/api/v1/acv2/active/delete")
    suspend fun deleteTripActivity(
        @Field("id") id: Long
    ): ApiResponse<com.google.gson.JsonElement>

    // 删除行程计划
    // POST api/v1/ai/trip/plans/delete
    @FormUrlEncoded
    @POST("api/v1/ai/trip/plans/delete")
    suspend fun deleteTripPlan(@Field("id") id: Long): ApiResponse<TripPlanDeleteResponse>

    // 解散群聊
    // POST /ai/nearby/group-chat-dissolve 表单参数 team_id
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-dissolve")
    suspend fun dissolveGroupChat(@Field("team_id") teamId: Long): ApiResponse<com.google.gson.JsonElement>

    // 抖音登录
    @FormUrlEncoded
    @POST("api/v1/user/login/byDouyin")
    suspend fun douyinLogin(
        @Field("code") code: String,
        @Field("platform") platform: String = "android"
    ): ApiResponse<ThirdPartyLoginResponse>

    // 积分抽奖
    @FormUrlEncoded
    @POST("api/v1/user/integral/draw")
    suspend fun drawIntegral(
        @Field("bsrc") bsrc: Int,
        @Field("fid") fid: String
    ): ApiResponse<IntegralDrawResponse>

    // 编辑动态
    @FormUrlEncoded
    @POST("api/v1/cms/post/edit")
    suspend fun editPost(
        @Field("pid") pid: Long,
        @Field("content") content: String,
        @Field("tool") tool: Int,
        @Field("privacy") privacy: Int,
        @Field("aite") aite: String,
        @Field("imgsrc") imgsrc: String,
        @Field("imgpack") imgpack: String,
        @Field("vioinfo") vioinfo: String,
        @Field("music") music: Int,
        @Field("location") location: String,
        @Field("latitude") latitude: Double,
        @Field("longitude") longitude: Double,
        @Field("prds") prds: String,
        @Field("gbprds") gbprds: String,
        @Field("active_id") activeId: Long,
        @Field("trip_plan_id") tripPlanId: Long,
        @Field("relation_type") relationType: String,
        @Field("xiaohongshu_user_id") xiaohongshuUserId: String,
        @Field("douyin_openid") douyinOpenid: String
    ): ApiResponse<com.google.gson.JsonElement>

    // 修改typo
    // POST api/v1/user/mine/editTyname
    @FormUrlEncoded
    @POST("api/v1/user/mine/editTyname")
    suspend fun editTyname(@Field("name") name: String): ApiResponse<EmptyResponse>

    // 单条查询动态
    // GET api/v1/cms/post/detail
    @GET("api/v1/cms/post/detail")
    suspend fun fetchPostDetail(@Query("pid") pid: Long): ApiResponse<PostDetailResponse>

    // 获取行程导入来源原始抓取数据
    // POST api/v1/ai/user/xhs-capture-test
    @POST("api/v1/ai/user/xhs-capture-test")
    suspend fun fetchTripImportSourceCapture(@Body body: TripImportCaptureRequest): ApiResponse<XHSCaptureTestResult>

    // 生成AI头像
    // POST api/v1/ai/user/generate-avatar
    @FormUrlEncoded
    @POST("api/v1/ai/user/generate-avatar")
    suspend fun generateAIAvatar(@Field("uname") uname: String): ApiResponse<List<String>>

    // 生成我的接活码 POST /api/v1/acv2/active/join-use-code/generate
    @FormUrlEncoded
    @POST("api/v1/acv2/active/join-use-code/generate")
    suspend fun generateActiveJoinUseCode(@Field("id") jid: String): ApiResponse<ActiveJoinUseCodeInfo>

    // 获取团购小程序二维码，返回原始 JSON
    @FormUrlEncoded
    @POST("api/v1/ai/groupbuy/public/product/generateQrcode")
    suspend fun generateGroupBuyMiniProgramQrcodeRaw(
        @Field("gpid") gpid: Long,
        @Field("env_version") envVersion: String
    ): com.google.gson.JsonElement

    // 生成使用码（团购订单）
    // POST api/v1/ai/groupbuy/order/use-code/generate
    @FormUrlEncoded
    @POST("api/v1/ai/groupbuy/order/use-code/generate")
    suspend fun generateGroupBuyUseCode(@Field("gokey") orderId: String): ApiResponse<GenerateUseCodeResponse>

    // 获取小程序商品二维码
    // POST api/v1/prd/info/generateQrcode
    @FormUrlEncoded
    @POST("api/v1/prd/info/generateQrcode")
    suspend fun generateProductMiniProgramQrcodeRaw(
        @Field("pid") pid: Long,
        @Field("env_version") envVersion: String
    ): com.google.gson.JsonElement

    // 通过 uid 获取 AI 头像配置
    // GET /ai-avatar/get-by-uid
    @GET("/api/v1/ai-avatar/get-by-uid")
    suspend fun getAIAvatarByUid(@Query("uid") uid: Long): ApiResponse<AIAvatarConfig>

    // 获得AI对话消息记录
    // POST /ai/user/ai-chat/messages
    @POST("/api/v1/ai/user/ai-chat/messages")
    suspend fun getAIChatMessages(@Query("conversation_id") conversationId: String): ApiResponse<AIChatMessagesResponse>

    // 获得AI对话列表
    // GET /ai/user/ai-chat/conversations
    @GET("/api/v1/ai/user/ai-chat/conversations")
    suspend fun getAIConversations(
        @Query("page") page: Int,
        @Query("size") limit: Int,
        @Query("ai_avatar_id") aiAvatarId: Long?,
        @Query("ai_type") aiType: String?
    ): ApiResponse<AIConversationListResponse>

    // 百货商品分类
    // GET api/v1/prd/info/getAccessoriesCategories
    @GET("api/v1/prd/info/getAccessoriesCategories")
    suspend fun getAccessoriesCategories(): ApiResponse<List<AccessoryCategory>>

    // 获取百货商品列表（含储备金）
    @GET("api/v1/prd/info/getAccessoriesProductsWithDeposit")
    suspend fun getAccessoriesProducts(
        @Query("page") page: Int,
        @Query("size") pageSize: Int,
        @Query("sort") category: String,
        @Query("mainCategoryId") mainCategoryId: String,
        @Query("subCategoryId") subCategoryId: String,
        @Query("srchn") srchn: String? = null,
        @Query("spchn") spchn: String? = null,
        @Query("appV") appV: String? = null,
        @Query("bId") bId: String? = null
    ): ApiResponse<ProductListResponse>

    // 获取活动详情
    // GET /api/v1/acv2/active/info
    @GET("api/v1/acv2/active/info")
    suspend fun getActiveDetail(
        @Query("id") id: Long,
        @Query("_t") cacheBust: String? = null
    ): ApiResponse<ActiveDetailResponse>

    // 当前接活资格与申请状态 GET /api/v1/acv2/active/joininfo?id={jid}&_t={时间戳}
    @GET("api/v1/acv2/active/joininfo")
    suspend fun getActiveJoinInfo(
        @Query("id") jid: String,
        @Query("_t") cacheBust: String
    ): ApiResponse<ActiveJoinInfoResponse>

    // 我的接活码状态 GET /api/v1/acv2/active/join-use-code/status?id={jid}
    @GET("api/v1/acv2/active/join-use-code/status")
    suspend fun getActiveJoinUseCodeStatus(@Query("id") jid: String): ApiResponse<ActiveJoinUseCodeInfo>

    // 获取活动列表。
    // GET /api/v1/acv2/active/list
    @GET("api/v1/acv2/active/list")
    suspend fun getActiveList(
        @Query("idx") page: Int,
        @Query("size") size: Int,
        @Query("_t") cacheBust: String? = null
    ): ApiResponse<List<ActiveListItem>>

    // 获取附近的活跃用户
    // GET /ai/nearby/active-users
    @GET("/api/v1/ai/nearby/active-users")
    suspend fun getActiveUsers(
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("radius") radius: Int
    ): ApiResponse<NearbyUsersResponse>

    // 获取活动下的接新记录。
    // GET /api/v1/activity/posts?active_id={id}&_t={时间戳}
    @GET("api/v1/activity/posts")
    suspend fun getActivityPostsByActiveId(
        @Query("active_id") activeId: Long,
        @Query("_t") cacheBust: String
    ): ApiResponse<List<Post>>

    // 获取活动下的接新记录，返回原始 JSON。
    // GET /api/v1/activity/posts?active_id={id}&_t={时间戳}
    @GET("api/v1/activity/posts")
    suspend fun getActivityPostsByActiveIdRaw(
        @Query("active_id") activeId: Long,
        @Query("_t") cacheBust: String
    ): com.google.gson.JsonElement

    // 获取地址详情
    // GET api/v1/user/address/info
    @GET("api/v1/user/address/info")
    suspend fun getAddressInfo(@Query("aid") aid: String): ApiResponse<OrderAddress>

    // 获取地址列表
    // GET api/v1/user/address/list
    @GET("api/v1/user/address/list")
    suspend fun getAddressList(): ApiResponse<List<OrderAddress>>

    // 群推广任务详情
    // GET /ai/batch-message/detail
    @GET("api/v1/ai/batch-message/detail")
    suspend fun getBatchMessageDetail(
        @Query("task_id") taskId: Int, @Query("page") page: Int, @Query("size") size: Int
    ): ApiResponse<BatchMessageDetailResponse>

    // 获取群推广任务列表
    // GET /ai/batch-message/list
    @GET("api/v1/ai/batch-message/list")
    suspend fun getBatchMessageList(
        @Query("page") page: Int, @Query("size") size: Int
    ): ApiResponse<BatchMessageListResponse>

    // 任务状态查询
    // GET /ai/batch-message/status
    @GET("api/v1/ai/batch-message/status")
    suspend fun getBatchMessageStatus(
        @Query("task_id") taskId: Int
    ): ApiResponse<BatchMessageTask>

    // 获取今日群推广已用次数
    // GET /ai/batch-message/check-today-usage
    @GET("api/v1/ai/batch-message/check-today-usage")
    suspend fun getBatchMessageTodayUsage(): ApiResponse<TodayUsageInfo>

    // 获取购物车数量
    // GET api/v1/prd/cart/count
    @GET("api/v1/prd/cart/count")
    suspend fun getCartCount(): ApiResponse<CartCountResponse>

    // 获取购物车列表
    // GET api/v1/prd/cart/list
    @GET("api/v1/prd/cart/list")
    suspend fun getCartList(): ApiResponse<CartListResponse>

    // 获取聊天记录
    @GET("message/history")
    suspend fun getChatHistory(
        @Query("sessionId") sessionId: String,
        @Query("page") page: Int
    ): ApiResponse<ChatHistoryResponse>

    // 聊天记录分页列表
    // GET /msg/chat/history-list
    @GET("/api/v1/msg/chat/history-list")
    suspend fun getChatHistoryList(
        @Query("session_id") sessionId: Long,
        @Query("receiver_id") receiverId: Long,
        @Query("idx") page: Int,
        @Query("size") size: Int
    ): ApiResponse<List<ChatHistoryMessage>>

    // 获取聊天会话列表
    @GET("message/sessions")
    suspend fun getChatSessions(): ApiResponse<List<ChatSession>>

    // 获取评论回复
    // GET api/v1/cms/comment/replys
    @GET("api/v1/cms/comment/replys")
    suspend fun getCommentReplies(
        @Query("cid") commentId: Long, @Query("dcid") dcid: Long,
        @Query("idx") page: Int,
        @Query("size") size: Int
    ): ApiResponse<List<CommentReply>>

    // 获取动态评论
    // GET api/v1/cms/comment/pager
    @GET("api/v1/cms/comment/pager")
    suspend fun getComments(
        @Query("tid") tid: Long, @Query("ttype") ttype: String, @Query("cid") cid: String, @Query("idx") page: Int, @Query("size") size: Int
    ): ApiResponse<List<Comment>>

    // 抖音名片获取授权码
    // GET api/v1/user/mine/douyin-card-access-code
    @GET("api/v1/user/mine/douyin-card-access-code")
    suspend fun getDouyinCardAccessCode(): ApiResponse<DouyinCardAccessCodeResponse>

    // 抖音名片获取小客服码
    // GET api/v1/user/mine/douyin-card-client-code
    @GET("api/v1/user/mine/douyin-card-client-code")
    suspend fun getDouyinCardClientCode(): ApiResponse<DouyinCardClientCodeResponse>

    // 获取抖音跳转Schema
    // POST api/v1/user/mine/getDouyinJumpSchema
    @FormUrlEncoded
    @POST("api/v1/user/mine/getDouyinJumpSchema")
    suspend fun getDouyinJumpSchema(
        @Field("target_user_id") targetUserId: String,
        @Field("id_type") idType: String
    ): ApiResponse<DouyinJumpSchemaResponse>

    // 获取抖音直播Schema
    // POST api/v1/user/mine/getDouyinLiveSchema
    @FormUrlEncoded
    @POST("api/v1/user/mine/getDouyinLiveSchema")
    suspend fun getDouyinLiveSchema(@Field("open_id") openId: String): ApiResponse<DouyinLiveSchemaResponse>

    // 查询草稿箱详情
    // GET api/v1/cms/draft/info
    @GET("api/v1/cms/draft/info")
    suspend fun getDraftDetail(@Query("did") draftId: String): ApiResponse<DraftDetail>

    // 查询草稿箱列表
    // GET api/v1/cms/draft/pager
    @GET("api/v1/cms/draft/pager")
    suspend fun getDraftList(@Query("idx") page: Int, @Query("size") size: Int): ApiResponse<List<Draft>>

    // 获取嵌入地图的在线用户
    // GET /ai/map/embedded-users
    @GET("/api/v1/ai/map/embedded-users")
    suspend fun getEmbeddedUsers(
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("radius") radius: Int
    ): ApiResponse<EmbeddedUsersResponse>

    // 关注列表
    // GET user/follow/pager
    @GET("api/v1/user/follow/pager")
    suspend fun getFollowList(
        @Query("uid") uid: Long? = null, @Query("type") type: Int, @Query("idx") page: Int, @Query("size") size: Int? = null
    ): ApiResponse<List<FollowListItem>>

    // 获取好友列表
    // GET /user/info/friends 按 idx/size 分页
    @GET("/api/v1/user/info/friends")
    suspend fun getFriendList(
        @Query("word") word: String,
        @Query("idx") page: Int,
        @Query("size") size: Int
    ): ApiResponse<List<Friend>>

    // 获取团购分类
    // GET api/v1/ai/groupbuy/public/categories
    @GET("api/v1/ai/groupbuy/public/categories")
    suspend fun getGroupBuyCategories(): ApiResponse<List<GroupBuyCategory>>

    // 获取团购首页商品列表
    // GET api/v1/ai/groupbuy/public/home
    @GET("api/v1/ai/groupbuy/public/home")
    suspend fun getGroupBuyHomeList(
        @Query("category") category: String,
        @Query("sort") sort: String,
        @Query("latitude") latitude: Double?,
        @Query("longitude") longitude: Double?,
        @Query("page") page: Int,
        @Query("size") size: Int
    ): ApiResponse<List<GroupBuyProduct>>

    // 获取团购商户详情
    // GET api/v1/ai/groupbuy/public/merchant/{mid}
    @GET("api/v1/ai/groupbuy/public/merchant/{mid}")
    suspend fun getGroupBuyMerchantDetail(
        @Path("mid") mid: Int,
        @Query("latitude") latitude: Double?,
        @Query("longitude") longitude: Double?
    ): ApiResponse<GroupBuyMerchant>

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
        @Path("mid") merchantId: Int,
        @Query("category") category: String? = "all",
        @Query("page") page: Int = 1,
        @Query("size") pageSize: Int = 20
    ): ApiResponse<List<GroupBuyProduct>>

    /**
     * 获取商家评价列表
     */
    @GET("api/v1/ai/groupbuy/public/merchant/product/review/list")
    suspend fun getGroupBuyMerchantProductReviewList(
        @Query("mid") merchantId: Int,
        @Query("page") page: Int = 1,
        @Query("size") pageSize: Int = 10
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
        @Query("pid") id: Int
    ): ApiResponse<Product>

    /**
     * 按分类获取商品列表
     */
    @GET("api/v1/prd/info/getProductsByCategoryWithDeposit")
    suspend fun getProductsByCategory(
        @Query("page") page: Int,
        @Query("size") pageSize: Int,
        @Query("cid") cid: String,
        @Query("subcid") subcid: String?,
        @Query("sort") sort: String? = null,
        @Query("srchn") srchn: String? = null,
        @Query("spchn") spchn: String? = null,
        @Query("appV") appV: String? = null,
        @Query("bId") bId: String? = null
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
        @Query("size") listNum: Int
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
        @Query("state") status: Int,
        @Query("idx") page: Int,
        @Query("size") pageSize: Int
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
        @Query("idx") page: Int = 1,
        @Query("size") rows: Int = 20
    ): ApiResponse<List<IntegralDetailItem>>

    /**
     * 获取积分明细列表（直接返回列表，不含 ApiResponse 包装）
     */
    @GET("api/v1/user/integral/detail")
    suspend fun getIntegralDetailRaw(
        @Query("idx") page: Int = 1,
        @Query("size") rows: Int = 20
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
        @Query("idx") page: Int = 1,
        @Query("size") pageSize: Int = 20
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
        @Query("size") limit: Int = 20,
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
        @Query("size") pageSize: Int = 20,  // 每页数量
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
        @Query("pageSize") limit: Int = 20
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
        @Query("size") limit: Int = 20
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
        @Query("size") limit: Int   // 每页数量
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
        @Query("_t") cacheBust: String? = null
    ): ApiResponse<TripPlanListResponse>

    /**
     * 获取推荐行程列表
     * GET /api/v1/ai/trip/plans/recommended
     */
    @GET("api/v1/ai/trip/plans/recommended")
    suspend fun getRecommendedTripPlans(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20,
        @Query("_t") cacheBust: String? = null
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
        @Query("status") type: String = "pending"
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
        @Query("size") limit: Int = 20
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
        @Query("conversation_type") conversationType: String = "private",
        @Query("session_id") sessionId: Long,
        @Query("message_id") messageId: Long,
        @Query("before_size") beforeSize: Int? = null,
        @Query("after_size") afterSize: Int? = null
    ): ApiResponse<PrivateMessageContextResponse>

    /**
     * This shares its path with getPrivateMessageContext. The two differ only in sending "team_id"
     * instead of "session_id", and in the response type they parse into. conversationType has to
     * match the id being sent. beforeSize and afterSize set how many messages around messageId are
     * returned.
     */
    @GET("/api/v1/ai/messages/message-context")
    suspend fun getGroupMessageContext(
        @Query("conversation_type") conversationType: String = "group",
        @Query("team_id") teamId: Long,
        @Query("message_id") messageId: Long,
        @Query("before_size") beforeSize: Int? = null,
        @Query("after_size") afterSize: Int? = null
    ): ApiResponse<GroupMessageContextResponse>
    
    /**
     * 获取系统通知文章列表
     * GET /api/v1/ai/system-notifications/list
     */
    @GET("/api/v1/ai/system-notifications/list")
    suspend fun getSystemNotifications(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20,
        @Query("unread_only") readStatus: Int = 0,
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
        @Query("size") pageSize: Int = 20,
        @Query("search") search: String = "",
        @Query("status") status: String? = "",
        @Query("sort") sort: String = "created_at_asc"
    ): ApiResponse<MerchantProductsResponse>

    /**
     * 获取商户订单列表（分页、支持搜索、状态过滤、时间范围和排序）
     * GET /api/v1/groupbuy/merchant/orders?page=1&size=20&search=&status=pending&timeRange=recent_7&sort=created_at_desc
     */
    @GET("api/v1/groupbuy/merchant/orders")
    suspend fun getMerchantOrders(
        @Query("page") page: Int = 1,
        @Query("size") pageSize: Int = 20,
        @Query("search") keyword: String? = "",
        @Query("status") status: String? = "",
        @Query("timeRange") timeRange: String? = "",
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
        @Query("channel") paymentMethod: String?
    ): ApiResponse<MerchantBillDetailResponse>

    /**
     * 获取商户账单汇总
     * GET /api/v1/groupbuy/merchant/bills?bill_type=&summary_type=&time_range=&channel=
     */
    @GET("api/v1/groupbuy/merchant/bills")
    suspend fun getMerchantBills(
        @Query("bill_type") billType: String,
        @Query("summary_type") summaryType: String,
        @Query("time_range") timeRange: String?,
        @Query("channel") paymentMethod: String?
    ): ApiResponse<MerchantBillListResponse>

    /**
     * 获取商户订单详情（使用 gokey）
     * GET /api/v1/groupbuy/merchant/orders/detail?gokey=xxx
     */
    @GET("api/v1/groupbuy/merchant/orders/detail")
    suspend fun getMerchantOrderDetail(
        @Query("gokey") orderId: String
    ): ApiResponse<MerchantOrderDetailResponse>

    // ==================== 发送验证码 ====================
    /**
     * 发送短信验证码
     * @param acode 区号，大陆用户传 "86"，海外用户传自定义标识（如 "gov"）
     * @param mobile 手机号码
     * @param type 验证码类型：register=注册, login=登录, reset=重置密码, bind=绑定手机号
     */
    @FormUrlEncoded
    @POST("api/v1/user/login/smscode")
    suspend fun sendSmsCode(
        @Field("acode") countryCode: String,
        @Field("mobile") mobile: String,
        @Field("type") captchaType: String
    ): ApiResponse<EmptyResponse>

    // ==================== 登录/注册 ====================
    /**
     * 手机号登录
     */
    @FormUrlEncoded
    @POST("api/v1/user/login/mobile")
    suspend fun login(
        @Field("acode") countryCode: String,
        @Field("mobile") mobile: String,
        @Field("smscode") smsCode: String,
        @Field("type") type: String? = null
    ): ApiResponse<ThirdPartyUserInfo>

    /**
     * 手机号登录或注册（带第三方绑定参数）
     *
     * 可选：若该手机号尚未绑定第三方账号，可在登录请求中透传 wx_login_code 一并绑定微信。
     *
     * @param acode 区号，大陆用户传 "86"
     * @param mobile 手机号码
     * @param smscode 短信验证码
     * @param wxLoginCode 微信登录凭证
     * @param douyinLoginCode 抖音 tt.login code（用于手机登录时同步绑定抖音）
     * @param type 登录类型
     */
    @FormUrlEncoded
    @POST("api/v1/user/login/mobile")
    suspend fun loginWithBinding(
        @Field("acode") countryCode: String,
        @Field("mobile") mobile: String,
        @Field("smscode") smsCode: String,
        @Field("wx_login_code") wechatCode: String?,
        @Field("douyin_login_code") douyinCode: String?,
        @Field("type") type: String? = null
    ): ApiResponse<ThirdPartyLoginResponse>

    // ==================== 帖子相关 ====================

    /**
     * 获取用户帖子列表
     * @param uid 用户ID
     * @param type 帖子类型 (0=图文, 1=视频)
     * @param base 排序基础字段 (idx=按时间, praise=按赞数)
     * @param idx 分页索引
     * @param size 每页数量
     */
    @GET("api/v1/user/info/post-spager")
    suspend fun getUserPosts(
        @Query("uid") userId: Long,
        @Query("type") type: String,
        @Query("base") sortType: String,
        @Query("idx") page: Int,
        @Query("size") pageSize: Int
    ): ApiResponse<List<Post>>

    /**
     * 发表评论
     * @param tid 目标ID (帖子ID)
     * @param ttype 目标类型 (post)
     * @param content 评论内容
     */
    @FormUrlEncoded
    @POST("api/v1/cms/comment/save")
    suspend fun postComment(
        @Field("tid") tid: Long,
        @Field("ttype") ttype: String,
        @Field("content") content: String
    ): ApiResponse<EmptyResponse>

    /**
     * 发表回复
     * @param tid 目标ID (帖子ID)
     * @param ttype 目标类型 (post)
     * @param pcid 所属评论ID
     * @param tpcid 顶级评论ID
     * @param tcid 目标回复ID
     * @param pctype 回复类型
     * @param content 回复内容
     * @param aite 提及的用户（JSON格式）
     */
    @FormUrlEncoded
    @POST("api/v1/cms/comment/reply")
    suspend fun postCommentReply(
        @Field("tid") tid: Long,
        @Field("ttype") ttype: String,
        @Field("pcid") parentCommentId: Long,
        @Field("tpcid") threadCommentId: Long,
        @Field("tcid") targetCommentId: Long,
        @Field("pctype") replyType: Int,
        @Field("content") content: String,
        @Field("aite") aite: String
    ): ApiResponse<EmptyResponse>

    /**
     * 搜索帖子
     * @param word 搜索关键词
     * @param page 分页索引
     * @param size 每页数量
     * @param base 分页模式
     */
    @GET("api/v1/cms/post/search")
    suspend fun searchPosts(
        @Query("word") word: String,
        @Query("idx") page: Int,
        @Query("size") perpage: Int,
        @Query("base") orderby: Int = 1
    ): ApiResponse<List<Post>>

    /**
     * 发布帖子
     */
    @FormUrlEncoded
    @POST("api/v1/cms/post/release")
    suspend fun releasePost(
        @Field("ptype") ptype: Int,
        @Field("content") content: String,
        @Field("imgpack") imgpack: String,
        @Field("imgsrc") imgsrc: String,
        @Field("viosrc") viosrc: String,
        @Field("vioinfo") vioinfo: String,
        @Field("music") music: Int,
        @Field("tool") tool: Int,
        @Field("privacy") privacy: Int,
        @Field("isdown") isdown: Int,
        @Field("location") location: String,
        @Field("latitude") latitude: String,
        @Field("longitude") longitude: String,
        @Field("prds") prds: String,
        @Field("gbprds") gbprds: String,
        @Field("active_id") activeId: Long,
        @Field("trip_plan_id") tripPlanId: Long,
        @Field("relation_type") relationType: String,
        @Field("aite") aite: String,
        @Field("xiaohongshu_user_id") xiaohongshuUserId: String,
        @Field("douyin_openid") douyinOpenid: String
    ): ApiResponse<JsonElement>

    /**
     * 举报帖子
     */
    @FormUrlEncoded
    @POST("api/v1/cms/post/report")
    suspend fun reportPost(
        @Field("tuid") tuid: Long,
        @Field("pid") pid: Long,
        @Field("ctype") ctype: Int,
        @Field("content") content: String,
        @Field("cid") cid: Long? = null
    ): ApiResponse<EmptyResponse>

    /**
     * 保存草稿
     */
    @FormUrlEncoded
    @POST("api/v1/cms/draft/release")
    suspend fun saveDraft(
        @Field("content") content: String,
        @Field("did") did: String?
    ): ApiResponse<EmptyResponse>

    /**
     * 标记帖子为已浏览
     */
    @POST("api/v1/cms/posts/mark-viewed")
    suspend fun markPostsAsViewed(@Body body: MarkPostsViewedRequest): ApiResponse<JsonElement>

    // ==================== 地址相关 ====================

    /**
     * 保存/修改地址
     * @param aid 地址ID（0为新增）
     * @param recver 收货人姓名
     * @param rectel 收货人电话
     * @param recdtl 详细地址
     * @param recreg 地区信息（JSON格式：{"nation":"国家","province":"省","city":"市","town":"区县",...}）
     * @param reclabel 地址别名/标签
     * @param def 是否设为默认地址：Y/N
     */
    @FormUrlEncoded
    @POST("api/v1/user/address/save")
    suspend fun saveAddress(
        @Field("aid") aid: String,
        @Field("recver") recver: String,
        @Field("rectel") rectel: String,
        @Field("recdtl") recdtl: String,
        @Field("recreg") recreg: String? = null,
        @Field("reclabel") reclabel: String,
        @Field("def") def: String
    ): ApiResponse<SaveAddressResponse>

    // ==================== 通用接口 ====================

    /**
     * 地图搜索 - 高德地图POI搜索
     */
    @FormUrlEncoded
    @POST("/pub/amapPoiSearchV2")
    suspend fun searchAmapPOIs(
        @Field("keyword") keyword: String,
        @Field("city") city: String?,
        @Field("latitude") latitude: Double?,
        @Field("longitude") longitude: Double?,
        @Field("page") page: Int,
        @Field("size") size: Int,
        @Field("local_only") enableNearbyRankingBoost: Int,
        @Field("radius") nearbyRadiusMeters: Int?
    ): ApiResponse<ApiResponse<List<LocationPOI>>>

    // ==================== 用户行为采集 ====================

    /**
     * 获取用户行为统计数据
     */
    @GET("/api/v1/behavior/stats/{uid}")
    suspend fun getUserBehaviorStats(
        @Path("uid") uid: Long,
        @Query("days") days: Int
    ): ApiResponse<UserBehaviorStats>

    // ==================== AI助理 ====================

    /**
     * 发送文本消息到 AI 助理
     */
    @POST("/api/v1/ai/user/ai-chat")
    suspend fun sendAIChatMessage(@Body request: AIChatRequest): ApiResponse<AIChatReply>

    // ==================== 消息相关 ====================

    /**
     * 获取统一消息列表
     */
    @GET("api/v1/ai/messages/unified-list")
    suspend fun getUnifiedMessageList(
        @Query("page") page: Int,
        @Query("size") size: Int
    ): ApiResponse<UnifiedMessageListResponse>

    /**
     * 标记消息为已读
     */
    @POST("/api/v1/ai/messages/mark-as-read")
    suspend fun markMessageAsRead(@Body request: MarkMessageReadRequest): ApiResponse<JsonElement>

    /**
     * 按类型标记通知为已读
     */
    @FormUrlEncoded
    @POST("api/v1/cms/notify/mark-read")
    suspend fun markNotificationsRead(@Field("type") action: Int): ApiResponse<JsonElement>

    /**
     * 标记单条系统通知为已读
     */
    @FormUrlEncoded
    @POST("/api/v1/ai/system-notifications/mark-read")
    suspend fun markSystemNotificationRead(
        @Field("notification_id") notificationId: Long
    ): ApiResponse<JsonElement>

    /**
     * 标记全部系统通知为已读
     */
    @POST("/api/v1/ai/system-notifications/mark-all-read")
    suspend fun markAllSystemNotificationsRead(): ApiResponse<JsonElement>

    /**
     * 预览批量消息的目标用户
     */
    @GET("api/v1/ai/batch-message/preview-users")
    suspend fun previewBatchMessageUsers(
        @Query("distance_range") distanceRange: Int,
        @Query("max_count") maxCount: Int?
    ): ApiResponse<PreviewUsersResponse>

    // ==================== 活动相关 ====================

    /**
     * 活动发布
     * @param params 活动参数
     */
    @FormUrlEncoded
    @POST("/api/v1/acv2/active/publish")
    suspend fun publishTripActivity(
        @FieldMap params: Map<String, String>
    ): ApiResponse<ActivePublishResponse>

    /**
     * 加入活动
     */
    @FormUrlEncoded
    @POST("api/v1/acv2/active/join")
    suspend fun joinActive(
        @Field("id") id: Long,
        @Field("qty") qty: Int,
        @Field("paychn") payChannel: String,
        @Field("paytype") payType: String,
        @Field("use") useCoin: Int,
        @Field("sid") specId: Long?,
        @Field("hold_deposit") holdDeposit: Int
    ): ApiResponse<ActiveJoinResponse>

    // ==================== 微信支付相关 ====================

    /**
     * 发起支付（后端统一支付接口）
     */
    @FormUrlEncoded
    @POST("api/v1/odr/info/pay")
    suspend fun initiatePayment(
        @Field("okey") okey: String,
        @Field("paytype") paytype: Int,
        @Field("paychn") paychn: Int
    ): ApiResponse<PaymentData>

    /**
     * 发起团购订单支付
     */
    @POST("api/v1/ai/groupbuy/order/pay")
    suspend fun initiateGroupBuyPayment(@Body body: GroupBuyPayRequest): ApiResponse<GroupBuyPaymentResponse>

    /**
     * 获取用户对应的商家ID
     */
    @GET("api/v1/ai/groupbuy/public/user/{uid}/merchant-id")
    suspend fun getUserMerchantId(@Path("uid") uid: Long): ApiResponse<UserMerchantIdResponse>

    // ==================== 聊天相关 ====================

    /**
     * 搜索消息
     * @param keyword 搜索关键词
     * @param type 搜索类型：conversation, contact, message
     * @param page 页码
     * @param size 每页大小
     */
    @GET("/api/v1/ai/messages/search")
    suspend fun searchMessages(
        @Query("keyword") keyword: String,
        @Query("type") type: String,
        @Query("page") page: Int,
        @Query("size") size: Int
    ): ApiResponse<MessageSearchResponse>

    /**
     * 发送文本消息
     */
    @FormUrlEncoded
    @POST("/api/v1/msg/chat/send")
    suspend fun sendChatText(
        @Field("talk_type") talkType: Int = 1,
        @Field("msg_type") msgType: Int = 1,
        @Field("receiver_id") receiverId: Long,
        @Field("content") content: String,
        @Field("session_id") sessionId: Long,
        @Field("post_id") postId: Long? = null,
        @Field("prd_id") prdId: Long? = null
    ): ApiResponse<JsonElement>

    /**
     * 发送媒体消息
     */
    @FormUrlEncoded
    @POST("/api/v1/msg/chat/send")
    suspend fun sendChatMedia(
        @Field("talk_type") talkType: Int = 1,
        @Field("msg_type") msgType: Int,
        @Field("receiver_id") receiverId: Long,
        @Field("content") content: String,
        @Field("media_src") mediaUrl: String,
        @Field("session_id") sessionId: Long
    ): ApiResponse<JsonElement>

    /**
     * 发送拍一拍消息
     */
    @FormUrlEncoded
    @POST("/api/v1/msg/chat/send")
    suspend fun sendPatPatMessage(
        @Field("talk_type") talkType: Int = 1,
        @Field("msg_type") msgType: Int = 13,
        @Field("receiver_id") receiverId: Long,
        @Field("content") content: String,
        @Field("session_id") sessionId: Long,
        @Field("receiver_action") patPatContent: String,
        @Field("receiver_custom_text") patPatExt: String
    ): ApiResponse<JsonElement>

    /**
     * 撤回私聊消息
     */
    @FormUrlEncoded
    @POST("/api/v1/msg/chat/revoke")
    suspend fun revokeChatMessage(@Field("msg_id") msgId: Long): ApiResponse<JsonElement>

    /**
     * 举报聊天
     */
    @FormUrlEncoded
    @POST("/api/v1/msg/chat/report")
    suspend fun reportChat(@FieldMap params: Map<String, String>): ApiResponse<JsonElement>

    /**
     * 根据关键词搜索商品
     */
    @GET("api/v1/prd/info/search")
    suspend fun searchProducts(
        @Query("idx") page: Int,
        @Query("size") perpage: Int,
        @Query("type") orderby: String = "0",
        @Query("word") word: String
    ): ApiResponse<List<ProductItem>>

    /**
     * 搜索话题
     */
    @GET("api/v1/cms/topic/search")
    suspend fun searchTopicsForPublish(
        @Query("word") word: String,
        @Query("idx") page: Int,
        @Query("size") size: Int
    ): ApiResponse<TopicSearchResponse>

    /**
     * 搜索话题
     */
    @GET("api/v1/cms/topic/pager")
    suspend fun searchTopics(
        @Query("word") word: String,
        @Query("type") type: Int,
        @Query("idx") page: Int,
        @Query("size") size: Int
    ): ApiResponse<List<TopicItem>>

    /**
     * 获取用户信息
     */
    @GET("api/v1/user/info/index")
    suspend fun getUserInfo(@Query("uid") uid: Long): ApiResponse<UserInfo>

    // ==================== 位置相关 ====================

    /**
     * 上报位置
     */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/report-location")
    suspend fun reportLocation(
        @Field("latitude") latitude: Double,
        @Field("longitude") longitude: Double,
        @Field("invisible") invisible: Int = 0,
        @Field("coordSys") coordSys: String? = null
    ): ApiResponse<ReportLocationResponse>

    // ==================== 组队/群聊相关 ====================

    /**
     * 离开队伍
     */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/leave-team")
    suspend fun leaveTeam(@Field("team_id") teamId: Int): ApiResponse<TeamResponse>

    /**
     * 响应组队（返回值未包裹在 ApiResponse 中）
     */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/respond-team")
    suspend fun respondToTeam(
        @Field("team_id") teamId: Int,
        @Field("action") action: String
    ): TeamResponse

    /**
     * 处理入群申请
     */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-join-request-handle")
    suspend fun handleGroupJoinRequest(
        @Field("request_id") requestId: Long,
        @Field("action") action: String
    ): ApiResponse<JsonElement>

    /**
     * 退出群聊
     */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-quit")
    suspend fun quitGroupChat(@Field("team_id") teamId: Long): ApiResponse<JsonElement>

    /**
     * 移除群成员
     */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-remove-member")
    suspend fun removeGroupMember(
        @Field("team_id") teamId: Long,
        @Field("user_id") userId: Long
    ): ApiResponse<JsonElement>

    /**
     * 举报群聊
     */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-report")
    suspend fun reportGroupChat(
        @Field("team_id") teamId: Long,
        @Field("reason") reason: String,
        @Field("description") description: String
    ): ApiResponse<JsonElement>

    /**
     * 撤回群聊消息
     */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/revoke-team-chat")
    suspend fun revokeTeamChatMessage(@Field("msg_id") msgId: Long): ApiResponse<JsonElement>

    /**
     * 搜索群聊消息
     */
    @GET("/api/v1/ai/nearby/search-group-messages")
    suspend fun searchGroupMessages(
        @Query("team_id") teamId: Long,
        @Query("keyword") keyword: String,
        @Query("page") page: Int,
        @Query("size") size: Int
    ): ApiResponse<List<GroupChatSearchMessage>>

    /**
     * 发送入群邀请
     */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/send-group-invitation")
    suspend fun sendGroupInvitation(
        @Field("team_id") teamId: Long,
        @Field("user_ids") userIds: String,
        @Field("message") message: String?
    ): ApiResponse<JsonElement>

    /**
     * 响应入群邀请
     */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/respond-group-invitation")
    suspend fun respondGroupInvitation(
        @Field("invitation_id") invitationId: Long,
        @Field("action") action: Int
    ): ApiResponse<GroupInvitationResponse>

    // ==================== AI智能 / AI身份相关 ====================

    /**
     * 获取用户设置（通过 Token）
     */
    @GET("api/v1/ai/user-setting/get")
    suspend fun getUserSetting(): ApiResponse<UserSettingResponse>

    /**
     * 获取用户设置（通过 UID）
     */
    @GET("api/v1/ai/user-setting/get-by-uid/{uid}")
    suspend fun getUserSettingByUid(@Path("uid") uid: Long): ApiResponse<UserDownloadSettingResponse>

    /**
     * 保存用户设置
     */
    @POST("api/v1/ai/user-setting/save")
    suspend fun saveUserSetting(@Body request: UserSettingSaveRequest): ApiResponse<SimpleSaveResponse>

    /**
     * 车牌识别
     */
    @POST("/api/v1/ai/user-setting/recognize-vehicle-license")
    suspend fun recognizeVehicleLicense(@Body request: VehicleLicenseRequest): ApiResponse<VehicleLicenseResponse>

    // ==================== 消息搜索相关 ====================

    /**
     * 快速搜索聊天全局结果
     */
    @GET("/api/v1/ai/messages/quick-search")
    suspend fun quickSearchMessages(
        @Query("keyword") keyword: String,
        @Query("message_page") messagePage: Int,
        @Query("message_size") messageSize: Int,
        @Query("conversation_size") conversationSize: Int,
        @Query("contact_size") contactSize: Int
    ): ApiResponse<ChatQuickSearchResponse>

    /**
     * 扫码进群
     */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-join-by-qr")
    suspend fun joinGroupByQRCode(
        @Field("team_id") teamId: Long
    ): ApiResponse<JoinGroupResponse>

    /**
     * 邀请好友 - 记录
     */
    @GET("api/v1/user/invite/act")
    suspend fun inviteFriend(
        @Query("code") code: String
    ): ApiResponse<InviteActionResponse>

    // ==================== 推送相关 ====================

    /**
     * 保存设备推送信息
     */
    @FormUrlEncoded
    @POST("api/v1/user/mine/saveDevice")
    suspend fun saveDevice(
        @Header("X-TY-Authorization-Override") token: String?,
        @Field("cid") cid: String,
        @Field("osver") osver: String,
        @Field("model") model: String,
        @Field("brand") brand: String,
        @Field("device_token") appUid: String,
        @Field("active_uid") coid: Long?
    ): ApiResponse<SaveDeviceResponse>

    /**
     * 删除设备推送信息
     */
    @FormUrlEncoded
    @POST("api/v1/user/mine/removeDevice")
    suspend fun removeDevice(
        @Header("X-TY-Authorization-Override") token: String?,
        @Field("cid") cid: String,
        @Field("device_token") deviceToken: String? = null
    ): ApiResponse<SaveDeviceResponse>

    /**
     * 上报应用前后台状态
     */
    @FormUrlEncoded
    @POST("api/v1/ai/messages/report-app-state")
    suspend fun reportAppState(
        @Header("X-TY-Authorization-Override") authToken: String?,
        @Field("is_active") isActive: Int
    ): ApiResponse<AppStateReportResponse>

    // ==================== 新增API接口 ====================

    /**
     * 搜索用户
     */
    @GET("api/v1/user/info/pager")
    suspend fun searchUsers(
        @Query("word") word: String,
        @Query("idx") page: Int,
        @Query("size") perpage: Int
    ): ApiResponse<List<UserInfo>>
    /**
     * Cursor by count only: limit caps how many health snapshots come back, and no offset is sent,
     * so only the first page can be fetched.
     */
    @GET("api/v1/tesla/vehicle/battery/health")
    suspend fun getVehicleBatteryHealthSnapshots(
        @Query("car_id") carId: String,
        @Query("limit") limit: Int
    ): ApiResponse<VehicleBatteryHealthResponse>

    /**
     * Offset paging: the next page is requested with offset increased by limit. For example, limit
     * 20 with offset 0, then 20, then 40. status filters sessions by the server's own vocabulary,
     * passed through unchanged as a string. carId is a string here, while trip detail keys by a
     * Long trip_id, so the two identifiers are not interchangeable.
     */
    @GET("api/v1/tesla/vehicle/charge/sessions")
    suspend fun getVehicleChargeSessions(
        @Query("car_id") carId: String,
        @Query("status") status: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): ApiResponse<VehicleChargeSessionListResponse>

    /**
     * Takes only car_id and returns one aggregate object rather than a list, so there is no paging
     * to manage.
     */
    @GET("api/v1/tesla/vehicle/trip/summary")
    suspend fun getVehicleTripDashboardSummary(
        @Query("car_id") carId: String
    ): ApiResponse<VehicleTripDashboardSummary>

    /**
     * Same offset and limit contract as the charge sessions call. The tripId values from this list
     * are what getVehicleTripDetail expects as its Long trip_id.
     */
    @GET("api/v1/tesla/vehicle/trip/sessions")
    suspend fun getVehicleTripSessions(
        @Query("car_id") carId: String,
        @Query("status") status: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): ApiResponse<VehicleTripSessionListResponse>

    /**
     * point_limit caps how many track points come back for one trip, keeping long trips within a
     * bounded response size. It is sent as a plain query value with no client-side bound, so the
     * range is decided by the server.
     */
    @GET("api/v1/tesla/vehicle/trip/detail")
    suspend fun getVehicleTripDetail(
        @Query("trip_id") tripId: Long,
        @Query("point_limit") pointLimit: Int
    ): ApiResponse<VehicleTripDetailResponse>

    /**
     * 获取地图可视范围内的车辆用户展示数据
     */
    @GET("/api/v1/ai/map/vehicle-user-display")
    suspend fun getVehicleMapUserDisplay(
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("latSpan") latSpan: Double,
        @Query("lonSpan") lonSpan: Double,
        @Query("limit") limit: Int
    ): ApiResponse<VehicleMapUserDisplayResult>

    // ==================== 行程规划相关 ====================

    /**
     * 获取行程版本详情
     */
    @GET("api/v1/ai/trip/plans/version-detail")
    suspend fun getTripVersionDetail(
        @Query("version_id") versionId: Long
    ): ApiResponse<TripPlanVersionDetail>

    /**
     * 获取行程版本列表
     */
    @GET("api/v1/ai/trip/plans/versions")
    suspend fun getTripVersionList(
        @Query("id") id: Long
    ): ApiResponse<TripPlanVersionListResponse>

    /**
     * 恢复行程到指定版本
     */
    @FormUrlEncoded
    @POST("api/v1/ai/trip/plans/version-restore")
    suspend fun restoreTripVersion(
        @Field("version_id") versionId: Long
    ): ApiResponse<TripPlanDetail>

    /**
     * 处理行程协作编辑申请
     */
    @FormUrlEncoded
    @POST("api/v1/ai/trip/plans/collab/edit-request/handle")
    suspend fun handleTripEditRequest(
        @Field("request_id") requestId: Long,
        @Field("action") action: String
    ): ApiResponse<TripPlanEditRequestItem>

    /**
     * 移除行程协作成员
     */
    @FormUrlEncoded
    @POST("api/v1/ai/trip/plans/collab/remove-member")
    suspend fun removeTripCollaborationMember(
        @Field("id") id: Long,
        @Field("member_uid") memberUid: Long
    ): ApiResponse<TripPlanMembersResponse>

    /**
     * 解析导入的行程文本
     */
    @FormUrlEncoded
    @POST("api/v1/ai/trip/parse-import")
    suspend fun parseTripImport(
        @Field("title") title: String,
        @Field("source_url") sourceUrl: String,
        @Field("raw_text") rawText: String,
        @Field("images_json") imagesJson: String,
        @Field("city_hint") cityHint: String
    ): ApiResponse<JsonElement>

    /**
     * 解析导入的行程截图
     */
    @POST("api/v1/ai/trip/parse-import-screenshot")
    suspend fun parseTripImportScreenshot(
        @Body body: TripImportScreenshotParseRequest
    ): ApiResponse<JsonElement>

    // AI Nearby - 群聊管理 (Group Chat Management)

    /** 设置群昵称 */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-update-nickname")
    suspend fun updateGroupChatNickname(
        @Field("team_id") teamId: Long,
        @Field("nickname") nickname: String
    ): ApiResponse<JsonElement?>

    /** 全部群成员 */
    @GET("/api/v1/ai/nearby/group-chat-all-member")
    suspend fun getGroupAllMembers(@Query("team_id") teamId: Long): ApiResponse<GroupAllMembersData>

    /** 群禁言 */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-set-mute")
    suspend fun setGroupChatMute(
        @Field("team_id") teamId: Long,
        @Field("is_mute") isMute: Int
    ): ApiResponse<JsonElement?>

    /** 置顶会话 */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-set-pin")
    suspend fun setGroupChatPin(
        @Field("team_id") teamId: Long,
        @Field("is_pin") isPin: Int
    ): ApiResponse<JsonElement?>

    /** 邀请确认 */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-set-invite-confirm")
    suspend fun setGroupChatInviteConfirm(
        @Field("team_id") teamId: Long,
        @Field("require_approval") requireApproval: Int
    ): ApiResponse<JsonElement?>

    /** 转让群主 */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-transfer-owner")
    suspend fun transferGroupOwner(
        @Field("team_id") teamId: Long,
        @Field("new_owner_id") newOwnerId: Long
    ): ApiResponse<JsonElement?>

    /** 更新群简介 */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-update-description")
    suspend fun updateGroupChatDescription(
        @Field("team_id") teamId: Long,
        @Field("description") description: String
    ): ApiResponse<JsonElement?>

    /** 更新群名称 */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-update-name")
    suspend fun updateGroupChatName(
        @Field("team_id") teamId: Long,
        @Field("name") name: String
    ): ApiResponse<JsonElement?>

    /** 更新群公告 */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-update-announcement")
    suspend fun updateGroupChatAnnouncement(
        @Field("team_id") teamId: Long,
        @Field("announcement") announcement: String
    ): ApiResponse<JsonElement?>

    /** 设置入群限制 */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-set-join-limit")
    suspend fun setGroupChatJoinLimit(
        @Field("team_id") teamId: Long,
        @Field("join_limit_type") joinLimitType: String,
        @Field("join_limit_models") joinLimitModels: String
    ): ApiResponse<JsonElement?>

    /** 设置/取消群成员管理员 */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-set-admin")
    suspend fun setGroupChatAdmin(
        @Field("team_id") teamId: Long,
        @Field("user_id") userId: Long,
        @Field("is_admin") isAdmin: Int
    ): ApiResponse<JsonElement?>

    /** 删除群成员 */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-delete-member")
    suspend fun deleteGroupMember(
        @Field("team_id") teamId: Long,
        @Field("user_id") userId: Long
    ): ApiResponse<JsonElement?>

    /** 发送群聊消息 */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/send-team-chat")
    suspend fun sendTeamChatText(
        @Field("team_id") teamId: Long,
        @Field("msg_type") msgType: Int = 1,
        @Field("content") content: String,
        @Field("media_src") mediaSrc: String? = null,
        @Field("post_id") postId: Long? = null,
        @Field("prd_id") prdId: Long? = null
    ): ApiResponse<JsonElement?>

    // 埋点系统 (Behavior Tracking)

    /** 单次埋点事件 */
    @FormUrlEncoded
    @POST("/api/v1/behavior/track")
    suspend fun trackBehaviorEvent(
        @FieldMap params: Map<String, String>
    ): ApiResponse<BehaviorTrackResponse>

    /** 批量埋点事件 */
    @FormUrlEncoded
    @POST("/api/v1/behavior/track/batch")
    suspend fun trackBehaviorEvents(
        @FieldMap params: Map<String, String>
    ): ApiResponse<BatchTrackResponse>

    // 系统通知回传 (System Notification Callback)

    /** 系统通知点击回传 */
    @FormUrlEncoded
    @POST("/api/v1/ai/system-notifications/track-click")
    suspend fun trackSystemNotificationClick(
        @Field("notification_id") notificationId: Long?,
        @Field("campaign_id") campaignId: Long,
        @Field("target_type") targetType: String,
        @Field("target_id") targetId: Long?
    ): ApiResponse<JsonElement?>

    /** 系统通知打开/浏览回传 */
    @FormUrlEncoded
    @POST("/api/v1/ai/system-notifications/track-open")
    suspend fun trackSystemNotificationOpen(
        @Field("notification_id") notificationId: Long?,
        @Field("campaign_id") campaignId: Long?
    ): ApiResponse<JsonElement?>

    /** 用户活跃心跳 */
    @FormUrlEncoded
    @POST("api/v1/ai/user-public/heartbeat")
    suspend fun sendUserActivityHeartbeat(
        @FieldMap params: Map<String, String>
    ): ApiResponse<EmptyResponse>

    /** 开始批量消息任务 */
    @FormUrlEncoded
    @POST("api/v1/ai/batch-message/start")
    suspend fun startBatchMessageTask(@Field("task_id") taskId: Int): ApiResponse<EmptyResponse>

    /** 车轮定制提交订单 — Submit wheel customization order */
    @FormUrlEncoded
    @POST("api/v1/odr/info/wheelCustomization")
    suspend fun submitWheelCustomizationOrder(@FieldMap params: Map<String, String>): ApiResponse<OrderSubmitData>

    /** 提交订单 — Submit order */
    @FormUrlEncoded
    @POST("api/v1/odr/info/submit")
    suspend fun submitOrder(
        @Field("cids") cids: String,
        @Field("type") type: Int,
        @Field("otype") otype: Int,
        @Field("integral") integral: Int,
        @Field("recver") recver: String,
        @Field("rectel") rectel: String,
        @Field("recdtl") recdtl: String,
        @Field("apids") apids: String,
        @Field("pid") pid: Int,
        @Field("number") number: Int,
        @Field("coupon_id") couponId: Int
    ): ApiResponse<OrderSubmitData>

    // ===== 购物车 (Shopping Cart) =====

    /** 修改购物车商品数量 — Update cart quantity */
    @FormUrlEncoded
    @POST("api/v1/prd/cart/updnumber")
    suspend fun updateCartQuantity(
        @Field("cid") cid: String,
        @Field("number") qty: Int
    ): ApiResponse<CartUpdateResponse>

    /** 微信登录 - WeChat login */
    @FormUrlEncoded
    @POST("api/v1/user/login/byWxApp")
    suspend fun wechatLogin(
        @Field("code") code: String,           // 微信授权码
        @Field("platform") platform: String = "android",   // 平台标识
    ): ApiResponse<ThirdPartyLoginResponse>

    /** 更新用户资料 */
    @FormUrlEncoded
    @POST("api/v1/user/mine/update")
    suspend fun updateUserProfile(
        @Field("type") type: String,
        @Field("uname") uname: String,
        @Field("intro") intro: String,
        @Field("sex") sex: String,
        @Field("date") date: String,
        @Field("city") city: String,
        @Field("height") height: String,
        @Field("profession") profession: String,
        @Field("tags") tags: String,
        @Field("avatar") avatar: String,
        @Field("carnumber") carnumber: String,
        @Field("xiaohongshu_url") xiaohongshuUrl: String,
        @Field("xiaohongshu_user_id") xiaohongshuUserId: String,
        @Field("douyin_url") douyinUrl: String,
        @Field("douyin_user_id") douyinUserId: String
    ): ApiResponse<EmptyResponse>

    // ==================== 抖音个人主页 (Douyin Personal Page) ====================

    /** 解绑抖音账号 — Unbind Douyin */
    @POST("api/v1/user/mine/unBindDouyin")
    suspend fun unbindDouyin(): ApiResponse<EmptyResponse>

    // ==================== 资料编辑 / Profile Edit ====================

    /** 更新头像 — Update avatar */
    @FormUrlEncoded
    @POST("api/v1/user/update-profile")
    suspend fun updateUserAvatar(
        @Field("avatar") avatar: String
    ): ApiResponse<EmptyResponse>

    /** 删除购物车商品 — Delete cart items */
    @FormUrlEncoded
    @POST("api/v1/prd/cart/del")
    suspend fun deleteCartByIds(
        @Field("cids") ids: String
    ): ApiResponse<EmptyResponse>

    /** 微信解绑 - Unbind WeChat */
    @POST("api/v1/user/mine/unBindWx")
    suspend fun unbindWeChat(): ApiResponse<EmptyResponse>

    /** 活动报名核销码验证 — Join code verify */
    @FormUrlEncoded
    @POST("api/v1/acv2/active/join-use-code/verify")
    suspend fun verifyActiveJoinUseCode(
        @Field("code") code: String
    ): ApiResponse<ActiveJoinVerifyResponse>

    /** 团购核销码验证 — Group buy code verify (raw JSON response) */
    @FormUrlEncoded
    @POST("api/v1/ai/groupbuy/order/use-code/verify")
    suspend fun verifyGroupBuyUseCode(
        @Field("code") code: String
    ): JsonObject

    /** 抖音标签可见性设置 */
    @FormUrlEncoded
    @POST("api/v1/user/mine/updateDouyinTagVisibility")
    suspend fun updateDouyinTagVisibility(
        @Field("show_douyin_tag") show: String
    ): ApiResponse<EmptyResponse>

    /** 关注/取消关注用户 — Follow/unfollow user */
    @FormUrlEncoded
    @POST("api/v1/user/follow/act")
    suspend fun toggleFollow(
        @Field("uid") uid: Long
    ): ApiResponse<EmptyResponse>

    /** 作品点赞/取消点赞 — Toggle post like */
    @GET("api/v1/cms/like/act")
    suspend fun toggleLike(
        @Query("tid") tid: Long,
        @Query("ttype") ttype: Int
    ): ApiResponse<EmptyResponse>

    /** 话题关注/取消关注 — Toggle topic follow */
    @GET("api/v1/cms/topic/act")
    suspend fun toggleTopicFollow(
        @Query("tid") tid: Long
    ): ApiResponse<FollowResponse>

    /** 更新行程计划 */
    @FormUrlEncoded
    @POST("api/v1/ai/trip/plans/update")
    suspend fun updateTripPlan(
        @FieldMap params: Map<String, String>
    ): ApiResponse<TripPlanDetail>

    /** 活动行程编辑保存 POST /api/v1/acv2/active/edit */
    @FormUrlEncoded
    @POST("/api/v1/acv2/active/edit")
    suspend fun updateTripActivity(
        @FieldMap params: Map<String, String>
    ): ApiResponse<ActivePublishResponse>

    /** 直播标签可见性设置 */
    @FormUrlEncoded
    @POST("api/v1/user/mine/updateLiveTagVisibility")
    suspend fun updateLiveTagVisibility(
        @Field("show_live_tag") show: String
    ): ApiResponse<EmptyResponse>

    /** 接口文档 设置默认地址 — Set default address */
    /**
     * @param aid - URL query param: address row id (aid)
     */
    // Note: This is a GET request with a query parameter (aid)
    @GET("api/v1/user/address/deft")
    suspend fun setDefaultAddress(
        @Query("aid") aid: String
    ): ApiResponse<SetDefaultAddressResponse>

    /** 接口文档 编辑接口（群接龙更新 item id） — Update solitaire item */
    /**
     * @param itemId   接龙中 item 的 id
     * @param name     接龙子项名称
     * @param content  接龙子项内容
     */
    // Note: POST with "item_id" field
    @FormUrlEncoded
    @POST("/api/v1/message/solitaire/update-item")
    suspend fun updateSolitaireItem(
        @Field("item_id") itemId: Int,
        @Field("name") name: String,
        @Field("content") content: String
    ): ApiResponse<JsonElement?>
}
