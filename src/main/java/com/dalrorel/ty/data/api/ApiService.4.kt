package com.dalrorel.ty.data.api

import com.google.gson.JsonElement
import com.dalrorel.ty.data.model.ApiResponse
import com.dalrorel.ty.data.model.EmptyResponse
import com.dalrorel.ty.data.model.Post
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
        @Field("acode") acode: String,
        @Field("mobile") mobile: String,
        @Field("type") type: String
    ): ApiResponse<EmptyResponse>

    // ==================== 登录/注册 ====================
    /**
     * 手机号登录
     */
    @FormUrlEncoded
    @POST("api/v1/user/login/mobile")
    suspend fun login(
        @Field("acode") acode: String,
        @Field("mobile") mobile: String,
        @Field("smscode") smscode: String,
        @Field("type") type: String
    ): ApiResponse<LoginResponse>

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
        @Field("acode") acode: String,
        @Field("mobile") mobile: String,
        @Field("smscode") smscode: String,
        @Field("wx_login_code") wxLoginCode: String,
        @Field("douyin_login_code") douyinLoginCode: String,
        @Field("type") type: String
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
        @Query("uid") uid: Long,
        @Query("type") type: String,
        @Query("base") base: String,
        @Query("idx") idx: Int,
        @Query("size") size: Int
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
        @Query("size") size: Int,
        @Query("base") base: Int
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
        @Field("cid") cid: Long
    ): ApiResponse<EmptyResponse>

    /**
     * 保存草稿
     */
    @FormUrlEncoded
    @POST("api/v1/cms/draft/release")
    suspend fun saveDraft(
        @Field("content") content: String,
        @Field("did") did: String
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
        @Field("recreg") recreg: String,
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
        @Field("city") city: String,
        @Field("latitude") latitude: Double?,
        @Field("longitude") longitude: Double?,
        @Field("page") page: Int,
        @Field("size") size: Int,
        @Field("local_only") localOnly: Int,
        @Field("radius") radius: Int?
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
    suspend fun markNotificationsRead(@Field("type") type: Int): ApiResponse<JsonElement>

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
        @Field("talk_type") talkType: Int,
        @Field("msg_type") msgType: Int,
        @Field("receiver_id") receiverId: Long,
        @Field("content") content: String,
        @Field("session_id") sessionId: Long,
        @Field("post_id") postId: Long,
        @Field("prd_id") prdId: Long
    ): ApiResponse<JsonElement>

    /**
     * 发送媒体消息
     */
    @FormUrlEncoded
    @POST("/api/v1/msg/chat/send")
    suspend fun sendChatMedia(
        @Field("talk_type") talkType: Int,
        @Field("msg_type") msgType: Int,
        @Field("receiver_id") receiverId: Long,
        @Field("content") content: String,
        @Field("media_src") mediaSrc: String,
        @Field("session_id") sessionId: Long
    ): ApiResponse<JsonElement>

    /**
     * 发送拍一拍消息
     */
    @FormUrlEncoded
    @POST("/api/v1/msg/chat/send")
    suspend fun sendPatPatMessage(
        @Field("talk_type") talkType: Int,
        @Field("msg_type") msgType: Int,
        @Field("receiver_id") receiverId: Long,
        @Field("content") content: String,
        @Field("session_id") sessionId: Long,
        @Field("receiver_action") receiverAction: String,
        @Field("receiver_custom_text") receiverCustomText: String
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
        @Query("size") size: Int,
        @Query("type") type: String,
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
        @Field("invisible") invisible: Int,
        @Field("coordSys") coordSys: String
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
        @Field("message") message: String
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
        @Header("X-TY-Authorization-Override") authTokenOverride: String,
        @Field("cid") cid: String,
        @Field("osver") osver: String,
        @Field("model") model: String,
        @Field("brand") brand: String,
        @Field("device_token") deviceToken: String,
        @Field("active_uid") activeUid: Long?
    ): ApiResponse<SaveDeviceResponse>

    /**
     * 删除设备推送信息
     */
    @FormUrlEncoded
    @POST("api/v1/user/mine/removeDevice")
    suspend fun removeDevice(
        @Header("X-TY-Authorization-Override") authTokenOverride: String,
        @Field("cid") cid: String,
        @Field("device_token") deviceToken: String
    ): ApiResponse<SaveDeviceResponse>

    /**
     * 上报应用前后台状态
     */
    @FormUrlEncoded
    @POST("api/v1/ai/messages/report-app-state")
    suspend fun reportAppState(
        @Header("X-TY-Authorization-Override") authTokenOverride: String,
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
        @Query("size") size: Int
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

}
