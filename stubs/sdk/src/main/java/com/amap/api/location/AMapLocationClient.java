// Stand-in for AMap's location client: not the vendor's code. Location is a device: this client reports what
// Android's LocationManager last knew (the newer of the GPS and network fixes) through the registered listener,
// at once on startLocation and then every two seconds unless the options ask for one location. Without the
// privacy agreement (the statics DalrorelApplication.kt sets), a location permission or a last known location
// it reports an error code instead; the codes are this stand-in's own.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    static final int ERROR_NO_PERMISSION = 12;
    static final int ERROR_NO_LOCATION = 13;
    static final int ERROR_PRIVACY_NOT_AGREED = 555;
    private static final long INTERVAL_MS = 2000L;

    private static volatile boolean privacyShown;
    private static volatile boolean privacyAgreed;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable report = this::report;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyShown = isContains && isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        handler.removeCallbacks(report);
        started = true;
        // The first result reaches the listener before `startLocation` returns in this stub;
        // AMap's client hands it over later, once a position has been worked out.
        report();
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacks(report);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void report() {
        AMapLocationListener target = listener;
        if (!started || target == null) return;
        if (option.isOnceLocation()) {
            started = false;
        } else {
            handler.postDelayed(report, INTERVAL_MS);
        }
        target.onLocationChanged(locate());
    }

    private AMapLocation locate() {
        if (!privacyShown || !privacyAgreed) {
            return new AMapLocation(ERROR_PRIVACY_NOT_AGREED, "privacy not agreed");
        }
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return new AMapLocation(ERROR_NO_PERMISSION, "no location permission");
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location newest = gps == null || (network != null && network.getTime() > gps.getTime()) ? network : gps;
        if (newest == null) return new AMapLocation(ERROR_NO_LOCATION, "no last known location");
        return new AMapLocation(newest);
    }
}
