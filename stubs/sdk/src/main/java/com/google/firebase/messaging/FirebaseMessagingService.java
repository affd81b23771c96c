// Stand-in for Firebase Cloud Messaging's service: not the vendor's code; the callbacks
// push/TyFirebaseMessagingService.kt overrides. Tokens are answered through FirebaseMessaging.getToken's Task; what
// starts the service hands its push on as a message made of the extras "data" (a serializable string map), "title"
// and "body".
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            onMessageReceived(new RemoteMessage((Map<String, String>) intent.getSerializableExtra("data"),
                    intent.getStringExtra("title"), intent.getStringExtra("body")));
        }
        return START_NOT_STICKY;
    }

    /**
     * This stub never calls it, unlike Firebase, which calls it when a new token is issued.
     */
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
