// Stand-in for AMap's location options: not the vendor's code; only whether the client locates once or keeps
// reporting.
package com.amap.api.location;

public class AMapLocationClientOption {
    private boolean onceLocation;

    public boolean isOnceLocation() {
        return onceLocation;
    }

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }
}
