// Stand-in for AMap's camera update: not the vendor's code; a move to a point at a zoom level, or to fit a box
// into the map view, worked out with the Web Mercator projection of 256-pixel tiles.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 20f;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int paddingPx;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int paddingPx) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.paddingPx = paddingPx;
    }

    CameraPosition applyTo(CameraPosition current, int widthPx, int heightPx) {
        if (bounds == null) {
            return new CameraPosition(target, clampZoom(zoom), current.tilt, current.bearing);
        }
        LatLng center = new LatLng(
                (bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        int usableWidth = widthPx - 2 * paddingPx;
        int usableHeight = heightPx - 2 * paddingPx;
        // Before the view is laid out there is no size to fit into: the box is only centred.
        if (usableWidth <= 0 || usableHeight <= 0) {
            return new CameraPosition(center, current.zoom, current.tilt, current.bearing);
        }
        double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
        double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
        double zoomForWidth = lngFraction > 0 ? log2(usableWidth / (256.0 * lngFraction)) : MAX_ZOOM;
        double zoomForHeight = latFraction > 0 ? log2(usableHeight / (256.0 * latFraction)) : MAX_ZOOM;
        return new CameraPosition(center, clampZoom((float) Math.min(zoomForWidth, zoomForHeight)),
                current.tilt, current.bearing);
    }

    private static double mercatorY(double latitude) {
        double radians = Math.toRadians(latitude);
        return Math.log(Math.tan(Math.PI / 4 + radians / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
