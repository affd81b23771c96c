// Stand-in for the Douyin open SDK's API interface: not the vendor's code; only the calls the app makes
// (data/DouyinLoginManager.kt, data/DouyinCardSdkManager.kt). DouYinOpenApiFactory.create gives the implementation.
package com.bytedance.sdk.open.douyin.api;

import android.content.Intent;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.commonability.CommonAbility;

public interface DouYinOpenApi {
    boolean isSupportApi(int type, int level);

    boolean authorize(Authorization.Request request);

    boolean openCommon(CommonAbility.Request request);

    boolean handleIntent(Intent intent, IApiEventHandler handler);
}
