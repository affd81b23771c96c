// Stand-in for the Douyin open SDK's OkHttp network adapter: not the vendor's code; the app only constructs it
// for DouYinOpenSDKConfig (data/DouyinCardSdkManager.kt). The stand-in SDK makes no network calls.
package com.bytedance.sdk.open.aweme.adapter.okhttp;

public class OpenNetworkOkHttpServiceImpl {
}
