// Stand-in for vivo push's client: not the vendor's code; only the calls push/VendorPushManager.kt makes.
// No vivo push service exists here: the calls return normally and no listener is ever answered.
package com.vivo.push;

import android.content.Context;

import com.vivo.push.listener.IPushQueryActionListener;

public final class PushClient {
    private static PushClient instance;

    private PushClient() {}

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) instance = new PushClient();
        return instance;
    }

    public void initialize(PushConfig config) {
    }

    public void turnOnPush(IPushActionListener listener) {
    }

    public void getRegId(IPushQueryActionListener listener) {
    }
}
