// Stand-in for AMap's location callback: not the vendor's code; what ui/publish/LocationResultListener.kt
// implements.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
