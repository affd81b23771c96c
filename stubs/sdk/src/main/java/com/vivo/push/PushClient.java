// Stand-in for vivo push's client: not the vendor's code; only the calls push/VendorPushManager.kt makes.
// Turning push on answers state 0 once the client is initialized with the privacy statement agreed (else 1);
// the register id is the one issued for this install (stubs' PushTokens, kept across starts), or fails with
// code 1 while push is off.
package com.vivo.push;

import android.content.Context;

import com.dalrorel.ty.stubs.sdk.PushTokens;
import com.vivo.push.listener.IPushQueryActionListener;

public final class PushClient {
    private static PushClient instance;
    private Context context;
    private PushConfig config;
    private boolean pushOn;

    private PushClient() {}

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) instance = new PushClient();
        if (instance.context != context.getApplicationContext()) {
            instance.context = context.getApplicationContext();
            instance.config = null;
            instance.pushOn = false;
        }
        return instance;
    }

    public void initialize(PushConfig config) {
        this.config = config;
    }

    public void turnOnPush(IPushActionListener listener) {
        pushOn = config != null && config.agreePrivacyStatement;
        listener.onStateChanged(pushOn ? 0 : 1);
    }

    public void getRegId(IPushQueryActionListener listener) {
        if (pushOn) listener.onSuccess(PushTokens.issue(context, "vivo"));
        else listener.onFail(1);
    }
}
