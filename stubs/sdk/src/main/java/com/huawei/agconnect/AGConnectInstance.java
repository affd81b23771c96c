// Stand-in for Huawei AppGallery Connect's set-up: not the vendor's code; only the call push/VendorPushManager.kt
// makes. No AppGallery Connect service exists here, so there is nothing to set up and the call returns normally.
package com.huawei.agconnect;

import android.content.Context;

public final class AGConnectInstance {
    private AGConnectInstance() {}

    public static void initialize(Context context) {
    }
}
