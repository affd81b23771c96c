// Part of the push stand-ins (Firebase messaging, Huawei, Xiaomi, OPPO, vivo): not any vendor's code. Issues the push
// token of this install for one push service, as that service's servers would: a random id, kept in the app's
// SharedPreferences "push_stand_in_tokens" under the service's name, so later starts answer the same token.
package com.dalrorel.ty.stubs.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class PushTokens {
    private PushTokens() {}

    public static synchronized String issue(Context context, String service) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("push_stand_in_tokens", Context.MODE_PRIVATE);
        String token = prefs.getString(service, null);
        if (token == null) {
            token = service + "-" + UUID.randomUUID();
            prefs.edit().putString(service, token).commit();
        }
        return token;
    }
}
