// Stand-in for Huawei HMS push's messaging client: not the vendor's code; only what push/VendorPushManager.kt
// calls. It keeps the auto-init flag; turning it on hands the token issued for this install (stubs' PushTokens,
// kept across starts) to the app's HMS message service (action com.huawei.push.action.MESSAGING_EVENT, extra
// "token"), as HMS does.
package com.huawei.hms.push;

import android.content.Context;
import android.content.Intent;

import com.dalrorel.ty.stubs.sdk.PushTokens;

public final class HmsMessaging {
    private static HmsMessaging instance;
    private Context context;
    private volatile boolean autoInitEnabled;

    private HmsMessaging() {}

    public static synchronized HmsMessaging getInstance(Context context) {
        if (instance == null) instance = new HmsMessaging();
        instance.context = context.getApplicationContext();
        return instance;
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
        if (enabled) {
            context.startService(new Intent("com.huawei.push.action.MESSAGING_EVENT").setPackage(context.getPackageName())
                    .putExtra("token", PushTokens.issue(context, "hms")));
        }
    }
}
