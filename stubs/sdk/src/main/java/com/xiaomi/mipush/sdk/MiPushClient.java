// Stand-in for Xiaomi MiPush's client: not the vendor's code; only the call push/VendorPushManager.kt makes.
// Registering sends the register result to the app's MiPush receiver (action com.xiaomi.mipush.RECEIVE_MESSAGE):
// result code 0 and the token issued for this install (stubs' PushTokens, kept across starts).
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import com.dalrorel.ty.stubs.sdk.PushTokens;

import java.util.ArrayList;
import java.util.Collections;

public final class MiPushClient {
    private MiPushClient() {}

    public static void registerPush(Context context, String appId, String appKey) {
        // Ignores appId and appKey, which MiPush registers with Xiaomi's servers.
        context.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(context.getPackageName())
                .putExtra("result_code", 0L)
                .putStringArrayListExtra("command_arguments",
                        new ArrayList<>(Collections.singletonList(PushTokens.issue(context, "mi")))));
    }
}
