// Stand-in for the Douyin open SDK's API factory: not the vendor's code; written from the app's callers
// (data/DouyinLoginManager.kt, data/DouyinCardSdkManager.kt). The Douyin app and its servers can't be had here,
// so no request leaves this process: see DouYinOpenApi for what each call reports.
package com.bytedance.sdk.open.douyin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.commonability.CommonAbility;
import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig;
import com.bytedance.sdk.open.aweme.openprofile.api.DouYinProfileApi;
import com.bytedance.sdk.open.aweme.openprofile.api.ProfileCallback;
import com.bytedance.sdk.open.aweme.openprofile.openmodel.OpenProfileModel;
import com.bytedance.sdk.open.aweme.openprofile.openmodel.RequestModel;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

public final class DouYinOpenApiFactory {
    private static volatile DouYinOpenSDKConfig config;

    private DouYinOpenApiFactory() {}

    public static void initConfig(DouYinOpenSDKConfig sdkConfig) {
        config = sdkConfig;
    }

    /** Null before initConfig. */
    public static DouYinOpenApi create(Activity activity) {
        if (config == null) return null;
        return new LocalOpenApi(activity.getApplicationContext());
    }

    /** Only DouYinProfileApi is offered; any other type throws, as does a call before initConfig. */
    public static <T> T createOpenApi(Context context, Class<T> type) {
        if (config == null) throw new IllegalStateException("initConfig was not called");
        if (type != DouYinProfileApi.class) throw new IllegalArgumentException("no open api " + type.getName());
        return type.cast(new UnavailableProfileApi());
    }

    private static final class LocalOpenApi implements DouYinOpenApi {
        // What a reply delivered to the caller's entry activity carries in this stand-in: the response type
        // (2 = authorization, as the app's onResp reads it), the error code and message, and an auth code.
        private static final String EXTRA_TYPE = "type";
        private static final String EXTRA_ERROR_CODE = "error_code";
        private static final String EXTRA_ERROR_MSG = "error_msg";
        private static final String EXTRA_AUTH_CODE = "auth_code";
        private static final int TYPE_AUTHORIZATION = 2;

        private final Context context;

        LocalOpenApi(Context context) {
            this.context = context;
        }

        /** True only when the Douyin app (or its lite edition) is installed on this device. */
        @Override
        public boolean isSupportApi(int type, int level) {
            // Ignores type and level, which Douyin's SDK checks against what the installed Douyin
            // app supports; this stub only checks that one of the two packages is installed.
            return isInstalled("com.ss.android.ugc.aweme") || isInstalled("com.ss.android.ugc.aweme.lite");
        }

        /** This stand-in has no channel to the Douyin app, so the request is never sent. */
        @Override
        public boolean authorize(Authorization.Request request) {
            return false;
        }

        /** This stand-in has no channel to the Douyin app, so the request is never sent. */
        @Override
        public boolean openCommon(CommonAbility.Request request) {
            return false;
        }

        /** Hands the reply the intent carries to the handler; an intent without one goes to onErrorIntent. */
        @Override
        public boolean handleIntent(Intent intent, IApiEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || !extras.containsKey(EXTRA_TYPE)) {
                handler.onErrorIntent(intent);
                return false;
            }
            int type = extras.getInt(EXTRA_TYPE);
            BaseResp response;
            if (type == TYPE_AUTHORIZATION) {
                Authorization.Response authorization = new Authorization.Response();
                authorization.authCode = extras.getString(EXTRA_AUTH_CODE);
                response = authorization;
            } else {
                response = new BaseResp(type);
            }
            response.errorCode = extras.getInt(EXTRA_ERROR_CODE);
            response.errorMsg = extras.getString(EXTRA_ERROR_MSG);
            handler.onResp(response);
            return true;
        }

        private boolean isInstalled(String packageName) {
            try {
                context.getPackageManager().getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /** Douyin's card service can't be reached from here: every fetch fails. */
    private static final class UnavailableProfileApi implements DouYinProfileApi {
        @Override
        public void fetchDouYinCardModel(Context context, RequestModel request, ProfileCallback<OpenProfileModel> callback) {
            callback.onFail(-1, "Douyin card service is not available");
        }
    }
}
