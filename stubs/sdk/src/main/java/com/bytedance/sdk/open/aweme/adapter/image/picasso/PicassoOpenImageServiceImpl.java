// Stand-in for the Douyin open SDK's Picasso image adapter: not the vendor's code; the app only constructs it
// for DouYinOpenSDKConfig (data/DouyinCardSdkManager.kt). The stand-in SDK loads no images.
package com.bytedance.sdk.open.aweme.adapter.image.picasso;

public class PicassoOpenImageServiceImpl {
}
