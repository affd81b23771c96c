/*
 * Wraps the Douyin open SDK's profile-card features: it configures the SDK once, fetches a user's
 * card model through a callback turned into a suspend call, and maps the card's videos into the
 * app's Post list. One lock guards both the one-time SDK setup and the lazily created profile API.
 * Every public method calls init first, so callers need no separate setup step. The two open
 * methods build a common-ability request for the Douyin app and return the SDK's Boolean result,
 * or false before sending when no API is created or the version check fails.
 */
package com.dalrorel.ty.data

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.bytedance.sdk.open.aweme.adapter.image.picasso.PicassoOpenImageServiceImpl
import com.bytedance.sdk.open.aweme.adapter.okhttp.OpenNetworkOkHttpServiceImpl
import com.bytedance.sdk.open.aweme.commonability.CommonAbility
import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig
import com.bytedance.sdk.open.aweme.openprofile.api.DouYinProfileApi
import com.bytedance.sdk.open.aweme.openprofile.api.ProfileCallback
import com.bytedance.sdk.open.aweme.openprofile.init.OpenProfileInit
import com.bytedance.sdk.open.aweme.openprofile.openmodel.OpenProfileModel
import com.bytedance.sdk.open.aweme.openprofile.openmodel.OpenVideoInfo
import com.bytedance.sdk.open.aweme.openprofile.openmodel.RequestModel
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.dalrorel.ty.data.model.Post

import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONObject

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs

object DouyinCardSdkManager {
    /**
     * Read outside the lock as a fast path and again inside it, so the SDK config and
     * OpenProfileInit run at most once. It is set only after both succeed, so an exception during
     * setup leaves it false and a later call retries.
     */
    @Volatile
    private var initialized = false

    @Volatile
    private var applicationContext: Context? = null

    /**
     * Shared by init and getOrCreateProfileApi. Each of them re-checks its state under this lock.
     */
    private val profileApiLock = Any()

    /**
     * Cached profile API. Volatile so the unlocked fast-path read sees a value written under the
     * lock. A failed creation stores null, so the next call tries again.
     */
    @Volatile
    private var profileApi: DouYinProfileApi? = null

    fun init(context: Context) {
        if (initialized) return
        synchronized(profileApiLock) {
            if (initialized) return
            // Only the application context is kept, so an Activity passed in is never held by this
            // singleton.
            val appContext = context.applicationContext
            applicationContext = appContext

            DouYinOpenApiFactory.initConfig(
                DouYinOpenSDKConfig.Builder()
                    .context(appContext)
                    .clientKey(DouyinLoginManager.CLIENT_KEY)
                    .networkService(OpenNetworkOkHttpServiceImpl())
                    .imageService(PicassoOpenImageServiceImpl())
                    .hostInfoService(OpenHostInfoServiceImpl(appContext))
                    .hostTicketService(OpenHostTicketServiceImpl())
                    .autoStartTracker(true)
                    .build()
            )
            OpenProfileInit.init()

            initialized = true
        }
    }

    suspend fun loadProfilePosts(context: Context, showOpenId: String): List<Post> {
        init(context)
        // A blank id returns an empty list without any SDK request, though init has already run.
        if (showOpenId.isBlank()) return emptyList()

        // Prefer the logged-in user's own Douyin open id as the host; fall back to the shown one.
        val hostOpenId = UserSession.userInfo?.douyinOpenid.takeIf { !it.isNullOrBlank() }
            ?: showOpenId

        val profile = fetchProfileModel(context, showOpenId, hostOpenId)
        return profile.toPosts()
    }

    suspend fun fetchProfileModel(
        context: Context,
        showOpenId: String,
        hostOpenId: String? = null,
    ): OpenProfileModel {
        init(context)
        val appContext = context.applicationContext
        // getOrCreateProfileApi yields null when createOpenApi throws, and that case is raised
        // here as a DouyinCardException.
        val api = getOrCreateProfileApi(appContext)
            ?: throw DouyinCardException(40002, "抖音名片SDK未初始化")
        val requestBuilder = RequestModel.Builder()
            .setShowOpenId(showOpenId)
        // A null or blank host falls back to the shown id. For example, hostOpenId "" with
        // showOpenId "abc" sends host "abc". If both are blank, no host is set.
        val resolvedHostOpenId = hostOpenId?.takeIf { it.isNotBlank() } ?: showOpenId
        if (resolvedHostOpenId.isNotBlank()) {
            requestBuilder.setHostOpenId(resolvedHostOpenId)
        }
        val requestModel = requestBuilder.build()
        // Suspends until the SDK calls back. Each callback checks isActive, so a callback after
        // cancellation is ignored and a second callback cannot resume the continuation again.
        return suspendCancellableCoroutine { continuation ->
            try {
                api.fetchDouYinCardModel(appContext, requestModel, object : ProfileCallback<OpenProfileModel> {
                    override fun onFail(code: Int, message: String) {
                        if (!continuation.isActive) return
                        continuation.resumeWithException(
                            DouyinCardException(code, message.ifBlank { "获取抖音名片失败" })
                        )
                    }

                    override fun onSuccess(data: OpenProfileModel) {
                        if (!continuation.isActive) return
                        // A success callback with a nonzero errCode still counts as failure. The
                        // message is errMsg, else subErrMsg, else the default text.
                        if (data.errCode != 0) {
                            continuation.resumeWithException(
                                DouyinCardException(
                                    data.errCode,
                                    data.errMsg.ifBlank { data.subErrMsg.ifBlank { "获取抖音名片失败" } }
                                )
                            )
                        } else {
                            continuation.resume(data)
                        }
                    }
                })
            } catch (throwable: Throwable) {
                // Exceptions thrown synchronously by fetchDouYinCardModel reach the caller as the
                // coroutine's failure instead of escaping the callback setup.
                if (continuation.isActive) {
                    continuation.resumeWithException(throwable)
                }
            }
        }
    }

    private fun getOrCreateProfileApi(context: Context): DouYinProfileApi? {
        val existing = profileApi
        if (existing != null) return existing
        synchronized(profileApiLock) {
            val synchronizedExisting = profileApi
            if (synchronizedExisting != null) return synchronizedExisting
            return runCatching {
                DouYinOpenApiFactory.createOpenApi(context, DouYinProfileApi::class.java)
            }.getOrNull().also { profileApi = it }
        }
    }

    private fun OpenProfileModel.toPosts(): List<Post> {
        val authorName = baseInfo?.nickName.orEmpty()
        val authorAvatar = baseInfo?.avatar.orEmpty()
        // The author id comes from the logged-in session, not from the shown profile, and is 0
        // when no user is logged in.
        val authorId = UserSession.userInfo?.uid ?: 0L
        val showOpenId = baseInfo?.uniqueId.orEmpty()

        // A null video list gives an empty result, and at most the first nine videos are mapped.
        return openVideoInfos
            .orEmpty()
            .take(9)
            .map { it.toPost(authorId, authorName, authorAvatar, showOpenId) }
    }

    private fun OpenVideoInfo.toPost(
        authorId: Long,
        authorName: String,
        authorAvatar: String,
        showOpenId: String,
    ): Post {
        val videoId = this.videoId.orEmpty()
        // Cover and video use only the first URL of each list. A missing cover becomes an empty
        // string, while a missing video URL stays null.
        val coverUrl = coverUrlList?.firstOrNull().orEmpty()
        val videoUrl = videoUrlList?.firstOrNull()
        val douyinAwemeScheme = buildDouyinVideoScheme(videoId)
        // createTime is the time of this mapping, not the video's publish time. Width and height
        // of zero or less become null, and commentCount is always 0.
        return Post(
            id = buildStablePostId(videoId),
            content = title.orEmpty(),
            imageUrl = coverUrl,
            videoUrl = videoUrl,
            isVideo = 1,
            width = videoWidth.takeIf { it > 0 },
            height = videoHeight.takeIf { it > 0 },
            authorId = authorId,
            authorName = authorName,
            authorAvatar = authorAvatar,
            likeCount = diggCount.toInt(),
            commentCount = 0,
            createTime = System.currentTimeMillis() / 1000,
            douyinOpenid = showOpenId,
            douyinLink = douyinAwemeScheme,
            douyinVideoId = videoId,
            itemType = "douyin_video",
            thumbnailUrl = coverUrl,
            coverImage = coverUrl,
            title = title,
        )
    }

    private fun buildStablePostId(videoId: String): Long {
        // Numeric ids are used unchanged. Other ids use the absolute value of their hash, so "abc"
        // (hash 96354) gives 96354.
        return videoId.toLongOrNull() ?: abs(videoId.hashCode().toLong())
    }

    private fun buildDouyinVideoScheme(videoId: String): String? {
        // A blank id yields no link rather than a scheme with an empty path.
        if (videoId.isBlank()) return null
        return "snssdk1128://aweme/detail/$videoId"
    }

    fun openWorksManager(activity: Activity, sourceOpenId: String): Boolean {
        init(activity)
        // A null API or a failed version check returns false without sending anything.
        val api = DouYinOpenApiFactory.create(activity) ?: return false
        if (!api.isSupportApi(5, 5)) {
            return false
        }

        return api.openCommon(
            CommonAbility.Request().apply {
                commonType = 3
                // The current time in milliseconds makes each request's state string different
                // from earlier ones.
                mState = "douyin_card_manage_${System.currentTimeMillis()}"
                // The entry activity is given as a plain class-name string, so renaming that class
                // is not caught at compile time.
                callerLocalEntry = "com.dalrorel.ty.douyinapi.DouyinEntryActivity"
                data = JSONObject().apply {
                    put("from_open_id", sourceOpenId)
                }.toString()
                extras = Bundle().apply {
                    putString("opensdk_type", "card")
                    putString(
                        "launch_method",
                        "personal_profile_card"
                    )
                }
            }
        )
    }

    fun openUserProfile(
        activity: Activity,
        currentOpenId: String,
        targetOpenId: String,
    ): Boolean {
        init(activity)
        val api = DouYinOpenApiFactory.create(activity) ?: return false
        if (!api.isSupportApi(5, 5)) {
            return false
        }

        return api.openCommon(
                CommonAbility.Request().apply {
                    commonType = 1
                    mState = "douyin_card_profile_${System.currentTimeMillis()}"
                    callerLocalEntry = "com.dalrorel.ty.douyinapi.DouyinEntryActivity"
                    data = JSONObject().apply {
                        put("from_open_id", currentOpenId)
                        put("target_open_id", targetOpenId)
                    }.toString()
                    extras = Bundle().apply {
                        putString("opensdk_type", "card")
                        // The launch method depends on whether the viewer is looking at their own
                        // card: equal ids select the personal variant, and differing ids select
                        // the other-user variant.
                        putString(
                            "launch_method",
                            if (currentOpenId == targetOpenId) {
                                "personal_profile_card"
                            } else {
                                "others_profile_card_viewmore"
                            }
                        )
                    }
                }
            )
    }
}
