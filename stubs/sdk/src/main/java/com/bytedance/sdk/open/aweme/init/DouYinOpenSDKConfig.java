// Stand-in for the Douyin open SDK's configuration: not the vendor's code; only the builder calls of
// data/DouyinCardSdkManager.kt. It holds what it is given; the stand-in SDK calls none of the services.
package com.bytedance.sdk.open.aweme.init;

import android.content.Context;

import com.bytedance.sdk.open.aweme.adapter.image.picasso.PicassoOpenImageServiceImpl;
import com.bytedance.sdk.open.aweme.adapter.okhttp.OpenNetworkOkHttpServiceImpl;
import com.bytedance.sdk.open.aweme.core.OpenHostInfoService;
import com.bytedance.sdk.open.aweme.core.OpenHostTicketService;

public final class DouYinOpenSDKConfig {
    Context context;
    String clientKey;
    OpenNetworkOkHttpServiceImpl networkService;
    PicassoOpenImageServiceImpl imageService;
    OpenHostInfoService hostInfoService;
    OpenHostTicketService hostTicketService;
    boolean autoStartTracker;

    private DouYinOpenSDKConfig() {}

    public static final class Builder {
        private final DouYinOpenSDKConfig config = new DouYinOpenSDKConfig();

        public Builder context(Context context) {
            config.context = context;
            return this;
        }

        public Builder clientKey(String clientKey) {
            config.clientKey = clientKey;
            return this;
        }

        public Builder networkService(OpenNetworkOkHttpServiceImpl networkService) {
            config.networkService = networkService;
            return this;
        }

        public Builder imageService(PicassoOpenImageServiceImpl imageService) {
            config.imageService = imageService;
            return this;
        }

        public Builder hostInfoService(OpenHostInfoService hostInfoService) {
            config.hostInfoService = hostInfoService;
            return this;
        }

        public Builder hostTicketService(OpenHostTicketService hostTicketService) {
            config.hostTicketService = hostTicketService;
            return this;
        }

        public Builder autoStartTracker(boolean autoStartTracker) {
            config.autoStartTracker = autoStartTracker;
            return this;
        }

        public DouYinOpenSDKConfig build() {
            return config;
        }
    }
}
