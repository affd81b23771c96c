// Stand-in for AMap's location result: not the vendor's code; an android.location.Location with the error code
// and text that ui/publish/LocationResultListener.kt reads (0 means a location was found).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;

    private final int errorCode;
    private final String errorInfo;

    AMapLocation(Location location) {
        super(location);
        errorCode = LOCATION_SUCCESS;
        errorInfo = "success";
    }

    AMapLocation(int errorCode, String errorInfo) {
        super("lbs");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}
