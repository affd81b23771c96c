// Stand-in for Firebase Cloud Messaging's client: not the vendor's code; only what push/PushTokenManager.kt calls.
// Google's push servers can't be had here: the token is the one issued for this install (stubs' PushTokens, kept
// across starts), answered through a Task completed off the main thread. The auto-init flag is kept.
package com.google.firebase.messaging;

import android.content.Context;

import com.dalrorel.ty.stubs.sdk.PushTokens;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FirebaseMessaging {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "fcm-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private static FirebaseMessaging instance;
    private final FirebaseApp app;
    /**
     * Starts false, unlike Firebase, whose auto-init is on by default unless the manifest turns it
     * off; in this stub the flag changes nothing else.
     */
    private volatile boolean autoInitEnabled;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new FirebaseMessaging(app);
        return instance;
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public Task<String> getToken() {
        Context context = app.getApplicationContext();
        return Tasks.call(EXECUTOR, () -> PushTokens.issue(context, "fcm"));
    }
}
