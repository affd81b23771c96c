// Stand-in for Xiaomi MiPush's client: not the vendor's code; only the call push/VendorPushManager.kt makes.
// No MiPush service exists here: registering returns normally and no register result follows.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public final class MiPushClient {
    private MiPushClient() {}

    public static void registerPush(Context context, String appId, String appKey) {
    }
}
