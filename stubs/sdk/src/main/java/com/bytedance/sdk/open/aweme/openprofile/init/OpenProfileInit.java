// Stand-in for the Douyin open SDK's profile-module set-up: not the vendor's code; data/DouyinCardSdkManager.kt
// calls init(). The stand-in module needs no set-up, so it does nothing.
package com.bytedance.sdk.open.aweme.openprofile.init;

public final class OpenProfileInit {
    private OpenProfileInit() {}

    public static void init() {
    }
}
