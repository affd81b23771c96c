package com.dalrorel.ty.data.api

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.dalrorel.ty.data.model.ApiResponse
import com.dalrorel.ty.data.model.Comment
import com.dalrorel.ty.data.model.CommentReply
import com.dalrorel.ty.data.model.EmptyResponse
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.data.model.PostDetailResponse
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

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
        @Field("related_id") relatedId: String,
        @Field("related_type") relatedType: String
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
        @Field("media_src") mediaSrc: String,
        @Field("msg_type") msgType: Int,
        @Field("distance_range") distanceRange: Int,
        @Field("max_count") maxCount: Int?,
        @Field("batch_size") batchSize: Int,
        @Field("batch_interval") batchInterval: Int,
        @Field("target_user_ids") targetUserIds: String
    ): ApiResponse<BatchMessageCreateResponse>

    // 创建聊天会话
    // POST /msg/chat/creat-sessions
    @FormUrlEncoded
    @POST("/api/v1/msg/chat/creat-sessions")
    suspend fun createChatSession(
        @Field("talk_type") talkType: Int,
        @Field("receiver_id") receiverId: Long
    ): ApiResponse<CreateChatSessionResponse>

    // 创建或查询私聊会话ID，返回原始 JSON
    // POST /api/v1/msg/chat/creat-sessions
    @FormUrlEncoded
    @POST("/api/v1/msg/chat/creat-sessions")
    suspend fun createChatSessionRaw(
        @Field("talk_type") talkType: Int,
        @Field("receiver_id") receiverId: Long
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
    suspend fun deleteCartItems(@Field("cids") cids: String): ApiResponse<CartDeleteResponse>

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
        @Field("platform") platform: String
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
        @Query("size") size: Int,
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
        @Query("size") size: Int,
        @Query("sort") sort: String,
        @Query("mainCategoryId") mainCategoryId: String,
        @Query("subCategoryId") subCategoryId: String,
        @Query("srchn") srchn: String,
        @Query("spchn") spchn: String,
        @Query("appV") appV: String,
        @Query("bId") bId: String
    ): ApiResponse<ProductListResponse>

    // 获取活动详情
    // GET /api/v1/acv2/active/info
    @GET("api/v1/acv2/active/info")
    suspend fun getActiveDetail(
        @Query("id") id: Long,
        @Query("_t") cacheBust: String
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
        @Query("idx") idx: Int,
        @Query("size") size: Int,
        @Query("_t") cacheBust: String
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
        @Query("uid") uid: Long?, @Query("type") type: Int, @Query("idx") page: Int, @Query("size") size: Int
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

}
