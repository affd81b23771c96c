// Stand-in for Huawei HMS push's messaging client: not the vendor's code; only what push/VendorPushManager.kt
// calls. It keeps the auto-init flag; no HMS push service exists here, so no token ever follows from it.
package com.huawei.hms.push;

import android.content.Context;

public final class HmsMessaging {
    private static HmsMessaging instance;
    private volatile boolean autoInitEnabled;

    private HmsMessaging() {}

    public static synchronized HmsMessaging getInstance(Context context) {
        if (instance == null) instance = new HmsMessaging();
        return instance;
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }
}
