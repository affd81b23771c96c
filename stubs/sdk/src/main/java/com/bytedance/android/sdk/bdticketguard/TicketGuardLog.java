// Stand-in for the ByteDance ticket-guard SDK's log holder: not the vendor's code; only what the decompiled
// com/bytedance/android/sdk/bdticketguard/TicketGuardAuthority.java in the app's tree calls. Writes to logcat.
package com.bytedance.android.sdk.bdticketguard;

import android.util.Log;

public final class TicketGuardLog {
    public static final TicketGuardLog logger = new TicketGuardLog();

    private TicketGuardLog() {}

    public void log(String message) {
        Log.d("TicketGuard", message);
    }
}
