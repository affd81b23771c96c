// Stand-in for AMap's map SDK initializer: not the vendor's code; only the privacy-compliance calls
// DalrorelApplication.kt makes. It keeps the flags; the stand-in map renders nothing either way.
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
    private static volatile boolean privacyShown;
    private static volatile boolean privacyAgreed;

    private MapsInitializer() {}

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyShown = isContains && isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }
}
